/*
 * Builds a subscription store screen for a logged-in user, offering list amounts and month
 * durations as two rows of segmented buttons. onViewCreated reads the shared user to decide which
 * rows stay usable and which are hidden, then builds one product holder per valid button
 * combination. It asks the host for inventory and fills in prices. The two groups' change
 * listeners call updateSelectedProduct, which uses getSelectedPackageViewHolder to match the
 * checked pair to a holder and refreshes the price text, bonus layouts and purchase button. The
 * host must implement AccountLoggedInFragmentListener, and it is also cast to TCPlatformContext
 * for user lookups.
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
import com.quanetia.zenvito.library.controller.AccountActivity
import com.quanetia.zenvito.library.view.TCTogglingRadioButton
import com.quanetia.zenvito.platform.TCPlatformContext
import com.quanetia.zenvito.shared.model.TCUser
import com.quanetia.zenvito.shared.utils.TCL10NUtils
import info.hoang8f.android.segmented.SegmentedGroup
import java.text.NumberFormat
import java.util.Currency

class AccountLoggedInStoreFragment : Fragment() {

    /**
     * Assigned in onAttach and nulled in onDetach. Calls made through ?. do nothing while
     * detached, but the casts to TCPlatformContext? pass null instead.
     */
    private var listener: AccountLoggedInFragmentListener? = null

    private val productIdBase = "com.quanetia.zenvito.subs"

    /**
     * A linked map keeps insertion order, so holder generation and the preselection loop walk 10,
     * 30, 60 in that order. Each value goes into the product ID and is multiplied by 100 for the
     * lists bonus text.
     */
    private val listButtonsAndAmounts = linkedMapOf(
        R.id.listButton10 to 10,
        R.id.listButton30 to 30,
        R.id.listButton60 to 60,
    )
    /**
     * Each value goes into the product ID and sets the day count for the per-day price, at 30 days
     * per month.
     */
    private val monthButtonsAndAmounts = linkedMapOf(
        R.id.monthButton3 to 3,
        R.id.monthButton6 to 6,
        R.id.monthButton12 to 12,
    )

    /**
     * Filled once in onViewCreated. A null button ID marks the axis a product does not include.
     */
    private var packageViewHolders = ArrayList<AccountStoreProductViewHolder>()
    private var purchaseEnabled = true

    /**
     * Turns -1 (nothing checked) into null and requires both IDs to equal the holder's. For
     * example, 30 lists with no month checked gives (listButton30, null), which matches only the
     * lists-only holder "subs.0.30".
     */
    private fun getSelectedPackageViewHolder(): AccountStoreProductViewHolder? {
        val selectedListBtn = requireView().findViewById<SegmentedGroup>(R.id.listSegmentedGroup).checkedRadioButtonId.takeUnless { it == -1 }
        val selectedMonthBtn = requireView().findViewById<SegmentedGroup>(R.id.monthSegmentedGroup).checkedRadioButtonId.takeUnless { it == -1 }
        return packageViewHolders.firstOrNull {
            (it.listButtonResId == selectedListBtn) &&
            (it.monthButtonResId == selectedMonthBtn)
        }
    }

    /**
     * Keeps the flag and the button in step, and dims the button to half opacity while it is
     * disabled.
     */
    private fun setPurchaseEnabled(value: Boolean) {
        purchaseEnabled = value
        requireView().findViewById<Button>(R.id.accountStorePurchaseButton).isEnabled = value
        requireView().findViewById<Button>(R.id.accountStorePurchaseButton).alpha = if (value) 1f else 0.5f
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_account_logged_in_store, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val user = TCUser.getShared(listener as TCPlatformContext?)
        requireView().findViewById<TextView>(R.id.accountNameTextView).text = user.username

        var toggleableMonthButtons = false
        var toggleableListButtons = false
        // For verifiedKind 1, lifetime subscribers lose the month row and unlimited-list users
        // lose the list row. A user with both loses both rows.
        if (user.verifiedKind == 1) {
            if (user.isVerifiedLifetimeSubscriber) {
                if (!user.isVerifiedUnlimitedLists) {
                    requireView().findViewById<TextView>(R.id.blurbTextView).setText(R.string.account_blurb_lifetime)
                    toggleableListButtons = true
                }
                else {
                    requireView().findViewById<TextView>(R.id.blurbTextView).setText(R.string.account_blurb_lifetime_unlimited)
                }
            }
            else {
                if (!user.isVerifiedUnlimitedLists) {
                    requireView().findViewById<TextView>(R.id.blurbTextView).setText(R.string.account_blurb_toggling)
                    toggleableMonthButtons = true
                    toggleableListButtons = true
                }
                else {
                    requireView().findViewById<TextView>(R.id.blurbTextView).setText(R.string.account_blurb_unlimited)
                    toggleableMonthButtons = true
                }
            }

            // Each button in a kept row gets setToggleable(true); a view that is not a
            // TCTogglingRadioButton is skipped by the safe cast.
            if (toggleableMonthButtons) {
                for (entry in monthButtonsAndAmounts) {
                    (view.findViewById<View>(entry.key) as? TCTogglingRadioButton) ?.setToggleable(true)
                }
            }
            else {
                // Clearing the map before the holder loops means no product uses this axis. Later
                // lookups in the map also return null, which hides the matching bonus text.
                monthButtonsAndAmounts.clear()
                requireView().findViewById<SegmentedGroup>(R.id.monthSegmentedGroup).visibility  = View.GONE
                requireView().findViewById<LinearLayout>(R.id.accountStoreMonthsBonusLayout).visibility  = View.GONE
            }

            if (toggleableListButtons) {
                for (entry in listButtonsAndAmounts) {
                    (view.findViewById<View>(entry.key) as? TCTogglingRadioButton) ?.setToggleable(true)
                }
            }
            else {
                listButtonsAndAmounts.clear()
                requireView().findViewById<SegmentedGroup>(R.id.listSegmentedGroup).visibility  = View.GONE
                requireView().findViewById<LinearLayout>(R.id.accountStoreListBonusLayout).visibility  = View.GONE
                requireView().findViewById<LinearLayout>(R.id.accountStoreOrPackageListBonusLayout).visibility  = View.GONE
            }

            // The packages link shows only when both rows remain.
            if (!toggleableMonthButtons || !toggleableListButtons) {
                requireView().findViewById<TextView>(R.id.accountStoreSeePackagesOrTextView).visibility  = View.GONE
                requireView().findViewById<Button>(R.id.accountStoreSeePackagesButton).visibility  = View.GONE
            }
        }
        else {
            // Other verifiedKind values keep both maps full and leave the buttons untoggleable.
            requireView().findViewById<TextView>(R.id.blurbTextView).setText(R.string.account_blurb_nontoggling)
        }

        // userInfo may return null, in which case a waiting message is shown instead.
        TCL10NUtils.userInfo(listener as TCPlatformContext?) ?.let {
            requireView().findViewById<TextView>(R.id.accountInfoTextView).text = Html.fromHtml(it)
        } ?: run {
            requireView().findViewById<TextView>(R.id.accountInfoTextView).text = getString(R.string.common_wait)
        }

        // These listeners are registered before the preselection check() calls below, so those
        // calls already run updateSelectedProduct.
        requireView().findViewById<SegmentedGroup>(R.id.monthSegmentedGroup).setOnCheckedChangeListener { _, _ -> updateSelectedProduct() }
        requireView().findViewById<SegmentedGroup>(R.id.listSegmentedGroup).setOnCheckedChangeListener { _, _ -> updateSelectedProduct() }

        requireView().findViewById<Button>(R.id.accountStoreSeePackagesButton).setOnClickListener { listener?.onAccountLoggedInFragmentRequestedSubscriptionPackages() }

        // IDs have the form base.months.lists, e.g. "com.quanetia.zenvito.subs.6.30". A 0
        // marks the missing axis: base.0.30 is lists only, base.6.0 is months only.
        for (listButtonI in listButtonsAndAmounts) {

            // No monthly tier.
            packageViewHolders.add(AccountStoreProductViewHolder("$productIdBase.0.${listButtonI.value}", listButtonI.key, null))

            // All other tiers.
            for (monthButtonI in monthButtonsAndAmounts) {
                // With all three amounts on each row, there are 3 lists-only, 9 combined and 3
                // months-only IDs, for 15 in total.
                packageViewHolders.add(AccountStoreProductViewHolder("$productIdBase.${monthButtonI.value}.${listButtonI.value}", listButtonI.key, monthButtonI.key))
            }
        }

        // Just months means no list filtering.
        for (monthButtonI in monthButtonsAndAmounts) {
            packageViewHolders.add(AccountStoreProductViewHolder("$productIdBase.${monthButtonI.value}.0", null, monthButtonI.key))
        }

        // Stays disabled until updateSelectedProduct finds a matching holder.
        setPurchaseEnabled(false)

        val priceStringsFormatter = NumberFormat.getCurrencyInstance()
        // The callback fills in holders that have SKU details and refreshes the selection after
        // each one. A null inventory leaves every price unset.
        listener ?.onAccountLoggedInFragmentRequestedInventory(packageViewHolders.map({ it.productId })) { inventory ->
            for (packageViewHolder in packageViewHolders) {
                inventory ?.getSkuDetails(packageViewHolder.productId) ?.let {
                    packageViewHolder.price = it.price

                    // Display pricePerDay = skuDetail price / (num. of months * 30)
                    // The priceAmountMicros property is a number of micros
                    var numMonths = 0
                    // Lists-only holders have no month button, so numMonths stays 0 and no per-day
                    // price is set.
                    if (packageViewHolder.monthButtonResId != null) {
                        monthButtonsAndAmounts[packageViewHolder.monthButtonResId] ?.let {
                            numMonths = it
                        }
                    }

                    if (numMonths != 0)
                    {
                        // The division is Long by Int. For example, 6 months at 59,990,000 micros
                        // gives 59990000 / 180 = 333277, which is 0.333277 units and formats to
                        // about 0.33.
                        val pricePerDayInMicro = it.priceAmountMicros / (numMonths * 30)
                        // The formatter is shared across SKUs, so its currency is reset for each
                        // one before formatting.
                        priceStringsFormatter.currency = Currency.getInstance(it.priceCurrencyCode)
                        packageViewHolder.pricePerDay = priceStringsFormatter.format(pricePerDayInMicro.toDouble() / 1000000.0)
                    }
                    updateSelectedProduct()
                }
            }
        }

        // Preselect the first list amount above 10.
        for (listButtonI in listButtonsAndAmounts) {
            // With the default map this checks 30. If the map was cleared, nothing is checked.
            if (listButtonI.value > 10) {
                requireView().findViewById<SegmentedGroup>(R.id.listSegmentedGroup).check(listButtonI.key)
                break
            }
        }

        // With the default map this checks 6.
        for (monthButtonI in monthButtonsAndAmounts) {
            if (monthButtonI.value > 3) {
                requireView().findViewById<SegmentedGroup>(R.id.monthSegmentedGroup).check(monthButtonI.key)
                break
            }
        }

        requireView().findViewById<Button>(R.id.accountStoreBenefitsButton).setOnClickListener {
            listener ?.onAccountLoggedInFragmentRequestedSubscriberBenefits()
        }

        // Nothing is sent when the checked pair matches no holder.
        requireView().findViewById<Button>(R.id.accountStorePurchaseButton).setOnClickListener {
            getSelectedPackageViewHolder() ?.let {
                listener ?.onAccountLoggedInFragmentRequestedPurchase(it.productId)
            }
        }

        // This cast fails unless the host is also a TCPlatformContext.
        requireView().findViewById<Button>(R.id.accountStoreOnlineButton).setOnClickListener {
            listener ?.let {
                AccountActivity.startWebsiteActivityForUpgrades(it as TCPlatformContext)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any host that does not implement the listener is rejected at attach time.
        if (context is AccountLoggedInFragmentListener) {
            listener = context
        } else {
            throw RuntimeException(
                "$context must implement OnFragmentInteractionListener"
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private fun updateSelectedProduct() {
        val packageViewHolder = getSelectedPackageViewHolder()
        // Without a match, the price is blanked and all three bonus layouts are hidden.
        if (packageViewHolder == null) {
            setPurchaseEnabled(false)
            requireView().findViewById<TextView>(R.id.accountStorePriceText).text = ""
            requireView().findViewById<LinearLayout>(R.id.accountStoreListBonusLayout).visibility  = View.GONE
            requireView().findViewById<LinearLayout>(R.id.accountStoreOrPackageListBonusLayout).visibility  = View.GONE
            requireView().findViewById<LinearLayout>(R.id.accountStoreMonthsBonusLayout).visibility  = View.GONE
            return
        }

        // Set only for holders with a month count, once inventory has arrived.
        packageViewHolder.pricePerDay ?.let {
            requireView().findViewById<TextView>(R.id.accountStoreMonthsBonusText).text = Html.fromHtml(
                getString(R.string.account_store_months_bonus_format, packageViewHolder.pricePerDay
            ))
            requireView().findViewById<LinearLayout>(R.id.accountStoreMonthsBonusLayout).visibility  = View.VISIBLE
        } ?: run {
            requireView().findViewById<LinearLayout>(R.id.accountStoreMonthsBonusLayout).visibility  = View.GONE
        }

        // This reads the list amount directly from the checked button rather than from the holder.
        // For example, 30 passes 3000 to cardsString.
        val selectedListButtonBonus = requireView().findViewById<SegmentedGroup>(R.id.listSegmentedGroup)
            .checkedRadioButtonId.takeUnless { it == -1 } ?.let {
                listButtonsAndAmounts.get(it)
            }

        selectedListButtonBonus ?.let {
            requireView().findViewById<TextView>(R.id.accountStoreListAmountText).text =
                Html.fromHtml(getString(R.string.account_store_lists_bonus_format, TCL10NUtils.cardsString(listener as TCPlatformContext?, selectedListButtonBonus * 100, false)
            ))
            requireView().findViewById<LinearLayout>(R.id.accountStoreListBonusLayout).visibility  = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.accountStoreOrPackageListBonusLayout).visibility  = View.VISIBLE
        } ?: run {
            requireView().findViewById<LinearLayout>(R.id.accountStoreListBonusLayout).visibility  = View.GONE
            requireView().findViewById<LinearLayout>(R.id.accountStoreOrPackageListBonusLayout).visibility  = View.GONE
        }

        // Stays empty until the inventory callback sets a price for this holder.
        requireView().findViewById<TextView>(R.id.accountStorePriceText).text = packageViewHolder.price

        val user = TCUser.getShared(listener as TCPlatformContext?)
        // For verifiedKind 1, any matched holder can be bought, even one using a single row.
        // Otherwise both rows must have a checked button found in the maps.
        if (user.verifiedKind == 1) {
            setPurchaseEnabled(true)
        }
        else {
            val selectedMonthButtonBonus = requireView().findViewById<SegmentedGroup>(R.id.monthSegmentedGroup)
                .checkedRadioButtonId.takeUnless { it == -1 } ?.let {
                    monthButtonsAndAmounts[it]
                }

            setPurchaseEnabled((selectedMonthButtonBonus != null) && (selectedListButtonBonus != null))
        }
    }
}
