/*
 * Runs the app's screens under Robolectric and prints what they show instead of asserting on it.
 * show idles the main looper so posted work has run, then prints each shown, non-empty text in
 * tree order, marking buttons. The main activity run prints one line per channel answer. The
 * detail and account runs wait for loaded data or a log-in result before printing. The system
 * properties word, user and password pick the inputs, with defaults.
 */
package starts

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.quanetia.zenvito.TestServer
import com.quanetia.zenvito.library.R
import com.quanetia.zenvito.library.all
import com.quanetia.zenvito.library.controller.AccountActivity
import com.quanetia.zenvito.library.controller.ContentDetailFragment
import com.quanetia.zenvito.library.controller.ContentDetailPagerActivity
import com.quanetia.zenvito.library.view.HanziDecompositionLayout
import com.quanetia.zenvito.library.descendants
import com.quanetia.zenvito.waitFor
import com.zenvito.internal.MainActivity
import com.zenvito.internal.Reply
import io.flutter.plugin.common.MethodCall
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** What a person would read on the screen: each shown text, one a line. */
fun show(title: String, root: View) {
    // Running queued main-thread tasks first lets views filled by posted callbacks show their
    // text.
    shadowOf(Looper.getMainLooper()).idle()
    println("==== $title ====")
    // Button is a TextView, so buttons pass the type filter and are told apart by the prefix.
    descendants(root).filterIsInstance<TextView>().filter { shown(it, root) && it.text.isNotEmpty() }
        .forEach { println(if (it is Button) "button: " + it.text else it.text.toString()) }
}

/**
 * Unlike visibleWithin in DetailSupport, the root itself must be VISIBLE, and a view whose parents
 * end before reaching root counts as shown; a visible TextView inside a GONE layout gives false.
 */
private fun shown(view: View, root: View): Boolean =
    view.visibility == View.VISIBLE && (view === root || (view.parent as? View)?.let { shown(it, root) } ?: true)

/** The starts: each runs one of the app's screens under Robolectric and prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class Starts {

    @Test
    fun mainActivity() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        for ((channel, method, arguments) in listOf(
                Triple("zenvito/migration", "getPathToCardsDatabase", null),
                Triple("zenvito/migration", "getPathToPrivateGroupStructure", null),
                Triple("zenvito/migration", "getLegacyPreferenceStrings", mapOf("keys" to arrayListOf("username"))),
                Triple("zenvito/migration", "getLegacyPreferenceInts", null),
                Triple("zenvito/external_apps", "startAudioTrainer", mapOf("login" to "mei", "password" to "secret", "cardIds" to arrayListOf("100"))))) {
            val reply = Reply()
            messenger.send(channel, MethodCall(method, arguments), reply)
            // An error wins over notImplemented, which wins over the value, so each call prints
            // exactly one of the three kinds of answer.
            println("$channel $method -> " + (reply.errorCode?.let { "error $it" } ?: if (reply.notImplemented) "not implemented" else reply.value))
        }
    }

    @Test
    fun contentDetailPagerActivity() {
        TestServer.use()
        // The word property picks the entry, 101 by default; a non-numeric value makes toInt
        // throw.
        val wordID = System.getProperty("word", "101").toInt()
        val activity = Robolectric.buildActivity(ContentDetailPagerActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ContentDetailPagerActivity::class.java)
                .putExtra(ContentDetailPagerActivity.EXTRA_WORD_ID, wordID)
                .putExtra(ContentDetailPagerActivity.EXTRA_RELATED_WORD_IDS, intArrayOf(wordID, 100, 105))).setup().get()
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<ContentDetailFragment>().first { it.isResumed }
        // Both view-model values must be set before the page is printed; null means not yet
        // loaded.
        waitFor("word") { fragment.viewModel.relatedGroups.value != null && fragment.viewModel.otherDefinitions.value != null }
        // This walks from the content frame to its first child and then to that child's first
        // child; the casts throw if either is not a ViewGroup.
        show("Discussions", activity.window.decorView.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) as android.view.ViewGroup }.getChildAt(0))
        show("Word $wordID, related entries", fragment.requireView())
        // The characters tab is opened only after the decomposition list has appeared under
        // filesDir, with a limit of 20 given to waitFor.
        waitFor("assets", 20) { java.io.File(activity.filesDir, "assets/decomp/simpl_decomposition.list").exists() }
        fragment.requireView().findViewById<View>(R.id.charactersTabSegment).performClick()
        waitFor("characters", 20) { all<HanziDecompositionLayout>(fragment.requireView()).isNotEmpty() }
        show("Word $wordID, characters", fragment.requireView())
    }

    @Test
    fun accountActivity() {
        TestServer.use()
        val activity = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        show("Logged out", activity.window.decorView)
        activity.findViewById<View>(R.id.logInButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The first two text fields of the log-in dialog take the user name and password, in that
        // order.
        val fields = all<EditText>(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)
        fields[0].setText(System.getProperty("user", "mei"))
        fields[1].setText(System.getProperty("password", "secret"))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val alert = { ShadowAlertDialog.getLatestAlertDialog().findViewById<TextView>(android.R.id.message)?.text?.toString().orEmpty() }
        // Log-in is over when the log-in button has left the layout or a dialog message has
        // appeared; such a message is printed as an alert.
        waitFor("log-in") { activity.findViewById<View>(R.id.logInButton) == null || alert().isNotEmpty() }
        if (alert().isNotEmpty()) println("Alert: " + alert())
        show("Account", activity.window.decorView)
    }
}
