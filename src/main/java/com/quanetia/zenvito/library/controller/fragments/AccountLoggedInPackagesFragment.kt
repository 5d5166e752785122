/*
 * Builds the logged-in account screen: it shows the user's name and info, offers three
 * subscription packages as selectable rows, and forwards store actions to the attached host.
 * onAttach must store the host as listener before onViewCreated runs, because onViewCreated reads
 * the user through that host, fills the package holders, selects one and asks the host for
 * inventory. purchaseEnabled and selectPackage both write into the inflated view, so they work
 * only while a view exists.
 */
package com.quanetia.zenvito.library.controller.fragments

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.quanetia.zenvito.library.R
import com.quanetia.zenvito.platform.TCPlatformContext
import com.quanetia.zenvito.shared.model.TCUser
import com.quanetia.zenvito.shared.utils.TCL10NUtils

class AccountLoggedInPackagesFragment : Fragment() {

    /**
     * One holder per package row, in display order; it stays empty until onViewCreated fills it,
     * so selectPackage called earlier finds no match and throws.
     */
    private var packageViewHolders = arrayOf<AccountPackageViewHolder>()

    /**
     * Setting this enables the purchase button, or disables and dims it to half alpha; the setter
     * calls requireView, so it throws if set when there is no view.
     */
    private var purchaseEnabled = true
        set(value) {
            field = value
            requireView().findViewById<Button>(R.id.accountPackagePurchaseButton).isEnabled = value
            requireView().findViewById<Button>(R.id.accountPackagePurchaseButton).alpha = if (value) 1f else 0.5f
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_account_logged_in_packages, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host is cast to TCPlatformContext, so it must implement that as well as the listener
        // interface, or this cast throws.
        val user = TCUser.getShared(listener as TCPlatformContext?)
        requireView().findViewById<TextView>(R.id.accountNameTextView).text = user.username

        val userInfoHTML = TCL10NUtils.userInfo(listener as TCPlatformContext?)
        // Without user info HTML a waiting text is shown; this fragment does not update it again.
        if (userInfoHTML != null) {
            requireView().findViewById<TextView>(R.id.accountInfoTextView).text = Html.fromHtml(userInfoHTML)
        } else {
            requireView().findViewById<TextView>(R.id.accountInfoTextView).text = getString(R.string.common_wait)
        }

        packageViewHolders = arrayOf(
            AccountPackageViewHolder("com.quanetia.zenvito.subs.3.10", requireView().findViewById<LinearLayout>(R.id.accountLayoutCasual), requireView().findViewById<TextView>(R.id.accountPriceCasual), R.string.account_package_casual_time, R.string.account_package_casual_lists, R.string.account_store_or_package_lists_bonus),
            AccountPackageViewHolder("com.quanetia.zenvito.subs.6.30", requireView().findViewById<LinearLayout>(R.id.accountLayoutSerious), requireView().findViewById<TextView>(R.id.accountPriceSerious), R.string.account_package_serious_time, R.string.account_package_serious_lists, R.string.account_store_or_package_lists_bonus),
            AccountPackageViewHolder("com.quanetia.zenvito.subs.lifetime", requireView().findViewById<LinearLayout>(R.id.accountLayoutLifetime), requireView().findViewById<TextView>(R.id.accountPriceLifetime), R.string.account_package_lifetime_time, R.string.account_package_lifetime_lists, R.string.account_package_lifetime_bonus)
        )
        // Each price shows a placeholder until inventory arrives, and tapping anywhere on a row
        // selects that package.
        packageViewHolders.forEach { holder ->
            holder.priceTextView.text = "..."
            holder.parentLayout.isClickable = true
            holder.parentLayout.setOnClickListener {
                selectPackage(holder.productId)
            }
        }

        // Index 1, the middle package, starts selected so the detail texts are filled from the
        // start.
        selectPackage(packageViewHolders[1].productId)
        purchaseEnabled = false
        // Prices are shown once the store inventory arrives; purchasing stays disabled without it
        listener?.onAccountLoggedInFragmentRequestedInventory(packageViewHolders.map { it.productId }) { inventory -> packageViewHolders.forEach { holder ->
                inventory?.getSkuDetails(holder.productId)?.let { holder.priceTextView.text = it.price }
            }
            // A non-null inventory enables purchase even when some product has no SKU details;
            // that row keeps its placeholder price.
            purchaseEnabled = inventory != null
        }

        // Only the selected row starts a purchase. The button disables itself first, and within
        // this fragment only the inventory callback sets it back to true.
        requireView().findViewById<Button>(R.id.accountPackagePurchaseButton).setOnClickListener {
            packageViewHolders.forEach { holder ->
                if (holder.parentLayout.isSelected) {
                    purchaseEnabled = false
                    listener?.onAccountLoggedInFragmentRequestedPurchase(holder.productId)
                }
            }
        }

        requireView().findViewById<Button>(R.id.accountPackagesSeeStoreButton).setOnClickListener {
            listener?.onAccountLoggedInFragmentRequestedCustomSubscription()
        }

        requireView().findViewById<Button>(R.id.accountPackageBenefitsButton).setOnClickListener {
            listener?.onAccountLoggedInFragmentRequestedSubscriberBenefits()
        }
    }

    /**
     * Cleared in onDetach, so the safe calls through it do nothing after detaching.
     */
    private var listener: AccountLoggedInFragmentListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is AccountLoggedInFragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Marks exactly one row selected, then fills the three detail texts from that holder's string
     * resources, parsed as HTML; an unknown productId makes first throw NoSuchElementException.
     */
    fun selectPackage(productId: String) {
        val holder = packageViewHolders.first { it.productId == productId }
        packageViewHolders.forEach {
            it.parentLayout.isSelected = it == holder
        }
        requireView().findViewById<TextView>(R.id.accountPackageTimeText).text = Html.fromHtml(getString(holder.timeTextResId))
        requireView().findViewById<TextView>(R.id.accountPackageListsText).text = Html.fromHtml(getString(holder.listsTextResId))
        requireView().findViewById<TextView>(R.id.accountPackageBonusText).text = Html.fromHtml(getString(holder.bonusTextResId))
    }

}
