package com.quanetia.zenvito.library

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.quanetia.zenvito.TestServer
import com.quanetia.zenvito.context
import com.quanetia.zenvito.library.controller.AccountActivity
import com.quanetia.zenvito.library.controller.fragments.AccountLoggedInPackagesFragment
import com.quanetia.zenvito.library.controller.fragments.AccountLoggedInStoreFragment
import com.quanetia.zenvito.logIn
import com.quanetia.zenvito.shared.model.TCCardStore
import com.quanetia.zenvito.shared.model.TCUser
import com.quanetia.zenvito.shared.utils.TCDownloadTask
import com.quanetia.zenvito.waitFor
import com.sun.net.httpserver.HttpServer
import com.zenvito.billing.BillingStandIn
import com.zenvito.billing.Inventory
import com.zenvito.billing.SkuDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Before
    fun setUp() {
        // Runs before every test, so the server address is the shared one again even after
        // logInIsCheckedByTheServer pointed it at its failing server.
        TestServer.use()
        // A fresh Inventory per test; without it, SKUs added by sell in one test would still show
        // prices in the next.
        BillingStandIn.inventory = Inventory()
        // The list keeps growing across tests otherwise, and the purchase test expects exactly one
        // entry.
        BillingStandIn.purchaseRequests.clear()
    }

    /**
     * setup() takes the activity through create, start, resume and making it visible, so its views
     * are laid out and clickable when returned.
     */
    private fun start(): AccountActivity = Robolectric.buildActivity(AccountActivity::class.java).setup().get()

    private fun AccountActivity.find(id: Int): View = findViewById(id)

    private fun AccountActivity.text(id: Int): String = (find(id) as TextView).text.toString()

    /**
     * Idling first runs work posted by a click, such as showing a dialog; without it
     * getLatestAlertDialog could still return the previous dialog.
     */
    private fun dialog(): AlertDialog {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Each pair is an SKU and its price in micros, and the display price is derived from micros /
     * 1e6: 19_990_000 gives 19.99, shown as "$19.99".
     */
    private fun sell(vararg products: Pair<String, Long>) = products.forEach { (sku, micros) ->
        BillingStandIn.inventory.addSkuDetails(SkuDetails(sku, "$" + String.format("%.2f", micros / 1e6), micros, "USD"))
    }

    @Test
    fun logInIsCheckedByTheServer() {
        val account = start()
        account.find(R.id.createAccountButton).performClick()
        // The create-account button opens the server's signup page, built from the current server
        // address.
        assertEquals(TestServer.address + "/signup", shadowOf(account).nextStartedActivity.dataString)

        // a server that answers the date but fails the account check
        val failing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every path lands here, and the status depends only on whether the path ends in
            // search.php: 200 for it, 500 for anything else.
            createContext("/") { exchange ->
                val search = exchange.requestURI.path.endsWith("search.php")
                exchange.sendResponseHeaders(if (search) 200 else 500, 0)
                // A length of 0 in sendResponseHeaders means a chunked body, which ends when use
                // closes the stream.
                exchange.responseBody.use { it.write((if (search) "20261217\tOK\n" else "Internal Server Error").toByteArray()) }
            }
            // Inside apply this start() is HttpServer.start, not the test's start helper, because
            // the server is the innermost receiver.
            start()
        }
        // The attempts run in this order so the one successful login comes last and the assertions
        // after the loop see a logged-in screen; a null alert marks that success.
        for ((password, alert) in listOf("any" to "The server could not be reached. Please try again later.",
                "wrong" to "The user name or password is not correct.", "secret" to null)) {
            // Only the first attempt goes to the failing server; "wrong" and "secret" go to the
            // shared server, which rejects the first and accepts the second.
            TCDownloadTask.serverAddress = if (password == "any") "http://127.0.0.1:" + failing.address.port else TestServer.address
            account.find(R.id.logInButton).performClick()
            // The first two text fields in the login dialog's view tree are taken as the user name
            // and the password.
            val fields = all<EditText>(dialog().window!!.decorView)
            fields[0].setText("mei")
            fields[1].setText(password)
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            if (alert != null) {
                // The answer comes back from a background task, so the wait keeps idling the main
                // looper until the newest dialog shows the expected message.
                waitFor("alert") { dialog().findViewById<TextView>(android.R.id.message)?.text == alert }
                // A failed login must leave the shared user with no name and unverified.
                assertNull(TCUser.getShared(context()).username)
                assertFalse(TCUser.getShared(context()).verified)
            }
        }
        // stop(0) closes the failing server at once, without a grace period for open exchanges.
        failing.stop(0)
        // Success replaces the logged-out content with the logged-in packages fragment, which
        // arrives only after the server has answered.
        waitFor("logged in") { account.supportFragmentManager.fragments.any { it is AccountLoggedInPackagesFragment } }
        assertEquals("mei", account.text(R.id.accountNameTextView))
        assertEquals("Free account\n0 cards", account.text(R.id.accountInfoTextView))
        assertTrue(TCUser.getShared(context()).verified)
        // Logging in also broadcasts a card store change flagged as a major root change.
        assertTrue(shadowOf(account.application).broadcastIntents.any { it.action == TCCardStore.BROADCAST && it.getBooleanExtra("major-root-change", false) })
    }

    @Test
    fun theLoggedOutCaptionFollowsThePreviewVideo() {
        val video = Uri.parse("android.resource://com.zenvito.internal/" + R.raw.android_preview_hq)
        // The shadow player reports the preview as 30000 ms long and prepared after a 500 ms
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context().androidContext, video), ShadowMediaPlayer.MediaInfo(30000, 500))
        // leaving before the video is ready
        Robolectric.buildActivity(AccountActivity::class.java).setup().pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val account = start()
        // 600 ms is past the 500 ms preparation delay, so the video has started and the first
        // caption shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals("Look up any word in the dictionary.", account.text(R.id.captionTextView))
        // After 5.6 s of looper time in all the second caption is up, and after 19.6 s the third,
        // still within the 30 s video.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("Turn the words you meet into flash cards.", account.text(R.id.captionTextView))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14))
        assertEquals("Train them until they stick.", account.text(R.id.captionTextView))
    }

    @Test
    fun packagesShowPricesAndAPurchaseComesBackUnpaid() {
        logIn()
        // No SKU for the lifetime package is offered, so its price stays at the "..." placeholder.
        sell("com.quanetia.zenvito.subs.3.10" to 19_990_000L, "com.quanetia.zenvito.subs.6.30" to 59_990_000L)
        val account = start()
        shadowOf(Looper.getMainLooper()).idle()
        // With the screen freshly shown, the serious package is the one selected.
        assertTrue(account.find(R.id.accountLayoutSerious).isSelected)
        assertEquals("6 months of training", account.text(R.id.accountPackageTimeText))
        assertEquals(listOf("$19.99", "$59.99", "..."), listOf(R.id.accountPriceCasual, R.id.accountPriceSerious, R.id.accountPriceLifetime).map { account.text(it) })

        account.find(R.id.accountLayoutCasual).performClick()
        assertFalse(account.find(R.id.accountLayoutSerious).isSelected)
        assertEquals("10 lists to study", account.text(R.id.accountPackageListsText))
        account.find(R.id.accountPackagePurchaseButton).performClick()
        assertEquals(listOf("com.quanetia.zenvito.subs.3.10"), BillingStandIn.purchaseRequests)
        assertEquals("The purchase was not completed.", dialog().findViewById<TextView>(android.R.id.message).text)
        assertFalse(account.find(R.id.accountPackagePurchaseButton).isEnabled)
        assertEquals(0, TCUser.getShared(context()).verifiedKind)

        account.find(R.id.accountPackageBenefitsButton).performClick()
        assertEquals(TestServer.address + "/benefits", shadowOf(account).nextStartedActivity.dataString)
        account.find(R.id.accountPackagesSeeStoreButton).performClick()
        // single() also asserts that the store fragment replaced the packages fragment instead of
        // being added beside it.
        assertTrue(account.supportFragmentManager.fragments.single() is AccountLoggedInStoreFragment)
    }

    @Test
    fun theStoreOffersListsAndMonthsByUserKindWithThePricePerDay() {
        logIn()
        sell("com.quanetia.zenvito.subs.6.30" to 59_990_000L, "com.quanetia.zenvito.subs.6.0" to 29_990_000L)
        // logIn's default kind 0 makes this a free user, who reaches the store through its button.
        val free = start()
        free.find(R.id.accountPackagesSeeStoreButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Choose how many lists and how long you want.", free.text(R.id.blurbTextView))
        assertEquals("$59.99", free.text(R.id.accountStorePriceText))
        // The per-day figure follows the price shown: $59.99 gives $0.33 here, and the
        // subscriber's $29.99 gives $0.17 further down.
        assertEquals("Only $0.33 a day", free.text(R.id.accountStoreMonthsBonusText))
        assertEquals("Up to 3000 cards", free.text(R.id.accountStoreListAmountText))
        assertTrue(free.find(R.id.accountStorePurchaseButton).isEnabled)
        // A free user can pick the 30-list option.
        free.find(R.id.listButton30).performClick()
        assertTrue((free.find(R.id.listButton30) as RadioButton).isChecked)

        // Logging in again overwrites the shared user with kind 1, and the next screen opens on
        // the store with the subscriber's blurb without pressing the store button.
        logIn("li", "panda", 1)
        val subscriber = start()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Add more lists or more time to your subscription.", subscriber.text(R.id.blurbTextView))
        subscriber.find(R.id.listButton30).performClick()
        // For a subscriber the 30-list option does not stay checked, and the price switches to the
        // other offered SKU.
        assertFalse((subscriber.find(R.id.listButton30) as RadioButton).isChecked)
        assertEquals("$29.99", subscriber.text(R.id.accountStorePriceText))
        assertEquals("Only $0.17 a day", subscriber.text(R.id.accountStoreMonthsBonusText))
        assertTrue(subscriber.find(R.id.accountStorePurchaseButton).isEnabled)

        subscriber.find(R.id.accountStoreOnlineButton).performClick()
        // setUp set serverAddress to the shared server, so this is that server's upgrades page.
        assertEquals(TCDownloadTask.serverAddress + "/upgrades", shadowOf(subscriber).nextStartedActivity.dataString)
    }
}
