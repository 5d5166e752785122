/*
 * Runs the account screens in one activity. It picks a fragment from the shared user's state, logs
 * in through a dialog and the sync server, and serves the logged-in fragments' requests for
 * inventory, purchases, web pages and switching between the packages and store fragments. Login
 * puts the name and password on the shared user before the request. Afterwards it either marks the
 * user verified, saves it and picks the fragment again, or clears the credentials on failure. Each
 * fragment replaces the whole content area, so only one shows at a time.
 */
package com.quanetia.zenvito.library.controller

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.quanetia.zenvito.library.R
import com.quanetia.zenvito.library.controller.fragments.AccountLoggedInFragmentListener
import com.quanetia.zenvito.library.controller.fragments.AccountLoggedInPackagesFragment
import com.quanetia.zenvito.library.controller.fragments.AccountLoggedInStoreFragment
import com.quanetia.zenvito.library.controller.fragments.AccountLoggedOutFragment
import com.quanetia.zenvito.platform.TCPlatformContext
import com.quanetia.zenvito.platform.TCPlatformDialogs
import com.quanetia.zenvito.shared.model.TCCardStore
import com.quanetia.zenvito.shared.model.TCUser
import com.quanetia.zenvito.shared.utils.TCDownloadTask
import com.zenvito.billing.BillingStandIn
import com.zenvito.billing.Inventory

/**
 * The account screens: sign-up and log-in while logged out; then the subscription packages (free
 * users) or the store (subscribers).
 */
class AccountActivity : FragmentActivity(), TCPlatformContext,
        AccountLoggedOutFragment.OnFragmentInteractionListener,
        AccountLoggedInFragmentListener {

    companion object {
        @JvmStatic
        fun startWebsiteActivityForUpgrades(context: TCPlatformContext) {
            // Opens the upgrades page on the same server the downloads use, in whatever app
            // handles web links.
            context.androidContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(TCDownloadTask.serverAddress + "/upgrades")))
        }
    }

    override fun getAndroidContext(): Context = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the shown fragment itself, so a fragment
        // is chosen here only on a first start.
        if (savedInstanceState == null) {
            showFragmentForUser()
        }
    }

    private fun showFragmentForUser() {
        val user = TCUser.getShared(this)
        show(when {
            // A user with no name, or one not yet verified, sees the logged-out screen.
            // verifiedKind 1 gets the store, and any other kind gets the packages.
            user.username == null || !user.verified -> AccountLoggedOutFragment()
            user.verifiedKind == 1 -> AccountLoggedInStoreFragment()
            else -> AccountLoggedInPackagesFragment()
        })
    }

    private fun show(fragment: Fragment) {
        // commitNow applies the replacement at once rather than on a later pass of the main loop.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
    }

    private fun openWebsite(path: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(TCDownloadTask.serverAddress + path)))
    }

    /* Logged out */

    override fun onAccountLoggedOutFragmentTappedCreateAccount() {
        openWebsite("/signup")
    }

    override fun onAccountLoggedOutFragmentTappedLogIn() {
        val username = EditText(this).apply { setHint(R.string.account_username) }
        val password = EditText(this).apply {
            setHint(R.string.account_password)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this)
                .setTitle(R.string.account_log_in)
                .setView(LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(username)
                    addView(password)
                })
                .setPositiveButton(R.string.account_log_in) { _, _ -> logIn(username.text.toString(), password.text.toString()) }
                .setNegativeButton(R.string.common_cancel, null)
                .show()
    }

    /**
     * The sync server checks the name and password and answers the account's details as lines of
     * "key <tab> value"; a wrong password shows the bad-account alert.
     */
    private fun logIn(username: String, password: String) {
        val user = TCUser.getShared(this)
        user.username = username
        user.password = password
        // The shared user, holding the name and password just set, goes along with the GET
        // request.
        TCDownloadTask(this, TCDownloadTask.serverAddress + "/v1/account/details.php", "GET", 30, user, object : TCDownloadTask.Listener {
            override fun onDownloadProgress(progress: Int) {}

            override fun onDownloadFinished(outputPathOrResult: String?) {
                // Keeps only lines with exactly one tab. For example
                // "verifiedKind\t1\nlifetime\t0" maps verifiedKind to 1 and lifetime to 0, while a
                // line with no tab or with two tabs is dropped. A null result parses to an empty
                // map.
                val details = outputPathOrResult.orEmpty().lines().map { it.split("\t") }.filter { it.size == 2 }.associate { it[0] to it[1] }
                if ("verifiedKind" !in details) {
                    // Without verifiedKind the answer counts as a server problem. Calling
                    // onDownloadFailed directly clears the credentials and hands back this
                    // activity to host the alert.
                    TCPlatformDialogs.alert(onDownloadFailed(TCDownloadTask.REASON_SERVER_PROBLEM), R.string.alert_update_failed).show()
                    return
                }
                user.verified = true
                // A verifiedKind that is not a number counts as 0, which leads to the packages
                // screen. lifetime and unlimitedLists are true only for the exact text 1.
                user.verifiedKind = details["verifiedKind"]?.toIntOrNull() ?: 0
                user.isVerifiedLifetimeSubscriber = details["lifetime"] == "1"
                user.isVerifiedUnlimitedLists = details["unlimitedLists"] == "1"
                user.saveToDatabase(this@AccountActivity)
                // The user is saved first, then the card store is told the user changed, and only
                // then is the fragment picked again from the new state.
                TCCardStore.getShared(this@AccountActivity).userChanged()
                showFragmentForUser()
            }

            override fun onDownloadFailed(reason: Int): TCPlatformContext {
                // With the name cleared, showFragmentForUser keeps the logged-out screen.
                user.username = null
                user.password = null
                return this@AccountActivity
            }
        }).executeInParallel()
    }

    /* Logged in */

    override fun onAccountLoggedInFragmentRequestedInventory(productIds: List<String>, handler: (Inventory?) -> Unit) {
        BillingStandIn.queryInventory(productIds, handler)
    }

    override fun onAccountLoggedInFragmentRequestedPurchase(productId: String) {
        BillingStandIn.purchase(this, productId) { purchased ->
            if (!purchased) {
                // Only a purchase reported as not completed shows an alert; a success shows
                // nothing here.
                TCPlatformDialogs.alert(this, R.string.alert_purchase_not_completed).show()
            }
        }
    }

    override fun onAccountLoggedInFragmentRequestedCustomSubscription() {
        show(AccountLoggedInStoreFragment())
    }

    override fun onAccountLoggedInFragmentRequestedSubscriberBenefits() {
        openWebsite("/benefits")
    }

    override fun onAccountLoggedInFragmentRequestedSubscriptionPackages() {
        show(AccountLoggedInPackagesFragment())
    }
}
