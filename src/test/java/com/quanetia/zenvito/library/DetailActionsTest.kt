/*
 * Robolectric tests of the actions offered on a word's detail screen: learning the word, assigning
 * lists, training modes, marking learned or deleting, notes, the selection popup, tapping related
 * rows and the quiz promotion. card() stores a card for a word with a fixed mode set and its lists
 * before the DetailScreen for that word is opened, so the screen starts in its card state.
 * answer() plays the request-for-result round trip by hand: it builds the activity the screen
 * asked for, lets the test act in it, waits for it to finish, delivers its result back and idles
 * so the screen reloads. Dialog steps call dialog() between clicks because button clicks post
 * their work to the main looper.
 */
package com.quanetia.zenvito.library

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.ListPopupWindow
import com.quanetia.zenvito.TestServer
import com.quanetia.zenvito.context
import com.quanetia.zenvito.library.controller.AccountActivity
import com.quanetia.zenvito.library.controller.ContentDetailPagerActivity
import com.quanetia.zenvito.library.controller.TCBrowserActivity
import com.quanetia.zenvito.library.controller.TCDetailPopupActivity
import com.quanetia.zenvito.library.controller.TCNotesActivity
import com.quanetia.zenvito.library.view.TCAbstractContentDetailLayout
import com.quanetia.zenvito.library.view.TCEnhancedTextView
import com.quanetia.zenvito.logIn
import com.quanetia.zenvito.shared.model.TCCard
import com.quanetia.zenvito.shared.model.TCCardStore
import com.quanetia.zenvito.shared.model.TCContentGroup
import com.quanetia.zenvito.shared.model.TCDictionaryStore
import com.quanetia.zenvito.shared.model.TCUser
import com.quanetia.zenvito.shared.utils.TCContentBridge
import com.quanetia.zenvito.waitFor
import org.junit.Assert.assertArrayEquals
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DetailActionsTest {

    /**
     * A getter, so each use asks getShared with the current context instead of keeping one store
     * from construction.
     */
    private val cardStore get() = TCCardStore.getShared(context())

    /**
     * Each test points downloads at the shared loopback server before any screen is built.
     */
    @Before
    fun startServer() = TestServer.use()

    /**
     * The mode set is set to 9 before setUp runs, so a setUp block can still change the card; the
     * assertions elsewhere show 9 as "Translation, recognition".
     */
    private fun card(wordID: Int, lists: List<TCContentGroup> = emptyList(), setUp: TCCard.() -> Unit = {}): TCCard {
        val card = TCCard.cardFromContent(TCDictionaryStore.getShared(context()).getContentWithID(wordID))
        card.trainingModeSet = 9
        card.setUp()
        // The card is stored before addCardToGroups links its word ID to the lists; with the
        // default empty list the screen shows "0 lists".
        cardStore.updateCard(context(), card, false)
        cardStore.addCardToGroups(wordID, lists)
        return card
    }

    /** Runs the activity that the screen started for a result, and hands its result back. */
    private fun <T : Activity> answer(screen: DetailScreen, type: Class<T>, act: (T) -> Unit) {
        // Taking the request removes it from the shadow's queue, so each call to answer consumes
        // exactly one started-for-result request.
        val request = shadowOf(screen.activity).nextStartedActivityForResult
        // Fails early when the screen asked for another activity than the test expects to drive.
        assertEquals(type.name, request.intent.component!!.className)
        // Built from the request's intent so the activity gets the extras the screen put in it.
        val activity = Robolectric.buildActivity(type, request.intent).setup().get()
        act(activity)
        // The activity sets its result and finishes after the test's actions, possibly from posted
        // work, hence the wait.
        waitFor("result") { activity.isFinishing }
        // Delivers the finished activity's result code and intent back to the screen as its
        // activity result.
        shadowOf(screen.activity).receiveResult(request.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        // A condition that holds at once still idles the main looper one time, running the reload
        // that the result handling posted.
        waitFor("reload") { true }
    }

    /**
     * Finds a check box by its label; first() throws when no check box carries that name.
     */
    private fun checkBox(activity: Activity, name: String) = all<CheckBox>(activity.window.decorView).first { it.text == name }

    /**
     * The last Button in the view tree is taken as the screen's action button, in both the picker
     * and the notes screen.
     */
    private fun actionButton(activity: Activity) = all<Button>(activity.window.decorView).last()

    /** The newest dialog, once what was posted to the main looper (button clicks, showing) has run. */
    private fun dialog(): AlertDialog {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun learnThisOpensTheAccountWhenLoggedOutAndImportsIntoTheCheckedListWhenLoggedIn() {
        // No user is logged in yet, so learning the word leads to the account screen instead of a
        // list picker.
        DetailScreen(101).apply {
            find<View>(R.id.learnThisButton).performClick()
            assertEquals(AccountActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }

        val root = logIn()
        cardStore.addGroup("Greetings", root)
        // With this option on, importing the card also downloads the word's audio, which the end
        // of the test waits for.
        TCUser.getShared(context()).downloadAudioWhenAddingCard = true
        val screen = DetailScreen(101)
        screen.find<View>(R.id.learnThisButton).performClick()
        answer(screen, TCBrowserActivity.Picker::class.java) { picker ->
            assertEquals("Check the lists that should hold this card.", text(all<TextView>(picker.window.decorView).first()))
            checkBox(picker, "Greetings").performClick()
            actionButton(picker).performClick()
        }
        assertEquals(listOf("Greetings"), cardStore.getGroupsContainingContent(context(), cardStore.getCard(101), false).map { it.name })
        // After the import the card panel takes the place of the learn-this panel.
        assertTrue(screen.find<View>(R.id.cardSettingsLayout).isShown)
        val audio = TCContentBridge.audioFileForContent(context(), 101)
        // Waits until the local audio file is as long as the server's sample file, meaning the
        // download finished.
        waitFor("audio") { audio.length() == File("stubs/syncserver-data/audio/101.mp3").length() }
    }

    @Test
    fun assignListsReassignsTheCardOrDeletesItWhenNoneIsChecked() {
        val root = logIn()
        val first = cardStore.addGroup("First", root)
        cardStore.addGroup("Second", root)
        card(106, listOf(first))
        val screen = DetailScreen(106)
        screen.find<View>(R.id.listsButton).performClick()
        answer(screen, TCBrowserActivity.Picker::class.java) { picker ->
            assertTrue(checkBox(picker, "First").isChecked)
            checkBox(picker, "First").performClick()
            checkBox(picker, "Second").performClick()
            actionButton(picker).performClick()
        }
        assertEquals(listOf("Second"), cardStore.getGroupsContainingContent(context(), cardStore.getCard(106), false).map { it.name })

        // Unchecking the only remaining list and confirming deletes the card, and the screen falls
        // back to the learn-this panel.
        screen.find<View>(R.id.listsButton).performClick()
        answer(screen, TCBrowserActivity.Picker::class.java) { picker ->
            checkBox(picker, "Second").performClick()
            actionButton(picker).performClick()
        }
        assertNull(cardStore.getCard(106))
        assertTrue(screen.find<View>(R.id.learnThisLayout).isShown)
    }

    @Test
    fun theModesDialogSavesModesOrAsksToSleepTheCard() {
        logIn()
        card(101)
        val screen = DetailScreen(101)
        screen.find<View>(R.id.trainingSettingsButton).performClick()
        // The modes dialog lists four modes; toggling item 1 and confirming turns mode set 9 into
        // 13, shown as three modes.
        assertEquals(4, dialog().listView.count)
        shadowOf(dialog()).clickOnItem(1)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // One more idle so the save posted by the positive button has run before the store is
        // read.
        dialog()
        assertEquals(13, cardStore.getCard(101).trainingModeSet.toInt())
        waitFor("modes") { screen.find<TextView>(R.id.detailModesTextView).text == "Translation, simplified reading, recognition" }

        // Two correct translations make the card count as passed in that mode, so unchecking item
        // 2 leaves nothing to practise.
        card(105) { incNumTranslationRight(2) }
        val passed = DetailScreen(105)
        // The negative answer comes first and keeps the mode set at 9; the positive one then sets
        // it to 1 and puts the card to sleep with status 18, shown as learned.
        for (answer in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
            passed.find<View>(R.id.trainingSettingsButton).performClick()
            shadowOf(dialog()).clickOnItem(2)
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertEquals("No training mode is left to practise, so the card will sleep. Continue?", dialog().findViewById<TextView>(android.R.id.message).text)
            dialog().getButton(answer).performClick()
            dialog()
            assertEquals(if (answer == DialogInterface.BUTTON_NEGATIVE) 9 else 1, cardStore.getCard(105).trainingModeSet.toInt())
        }
        assertEquals(18, cardStore.getCard(105).status.toInt())
        waitFor("learned") { passed.find<TextView>(R.id.detailCardTextView).text == "Card — learned" }
    }

    @Test
    fun learnOrDeleteMarksLearnedUnlearnsOrDeletes() {
        logIn()
        card(101)
        val screen = DetailScreen(101)
        // choose(null) confirms with no option picked, which brings up the prompt to choose one.
        fun choose(option: Int?) {
            // The radio group's parent is taken as the dialog's content, which also holds the
            // confirm button.
            val dialogView = dialog().findViewById<View>(R.id.delete_or_learned_radio_group).parent as View
            option?.let { dialogView.findViewById<RadioButton>(it).isChecked = true }
            dialogView.findViewById<View>(R.id.delete_or_learned_confirm).performClick()
        }
        screen.find<View>(R.id.trainingSettingsButton).performClick()
        all<Button>(dialog().window!!.decorView).first { it.text == "Delete or mark as learned" }.performClick()
        // For a card that is still learning, unlearning is not offered.
        assertFalse(dialog().findViewById<View>(R.id.delete_or_learned_unlearn).isEnabled)
        choose(null)
        assertEquals("Please choose what should happen to the card.", shadowOf(dialog()).message)
        // Once the prompt is dismissed the learn-or-delete dialog is looked up among all shown
        // dialogs by its confirm button, since the latest dialog is the prompt.
        dialog().dismiss()
        val learnOrDelete = ShadowAlertDialog.getShownDialogs().filterIsInstance<AlertDialog>().first { it.findViewById<View>(R.id.delete_or_learned_confirm) != null }
        learnOrDelete.findViewById<RadioButton>(R.id.delete_or_learned_learned).isChecked = true
        learnOrDelete.findViewById<View>(R.id.delete_or_learned_confirm).performClick()
        assertEquals(18, cardStore.getCard(101).status.toInt())

        // For a learned card the settings button goes straight to the learn-or-delete dialog,
        // where marking as learned is disabled and unlearning sets status 0.
        screen.find<View>(R.id.trainingSettingsButton).performClick()
        assertFalse(dialog().findViewById<View>(R.id.delete_or_learned_learned).isEnabled)
        choose(R.id.delete_or_learned_unlearn)
        assertEquals(0, cardStore.getCard(101).status.toInt())

        // With status back at 0 the modes dialog opens again, and its "Delete or mark as learned"
        // button is needed once more.
        screen.find<View>(R.id.trainingSettingsButton).performClick()
        all<Button>(dialog().window!!.decorView).first { it.text == "Delete or mark as learned" }.performClick()
        choose(R.id.delete_or_learned_delete)
        assertNull(cardStore.getCard(101))
    }

    @Test
    fun notesAreEditedAndShown() {
        logIn()
        card(101)
        val screen = DetailScreen(101)
        screen.find<View>(R.id.detailNotesButton).performClick()
        answer(screen, TCNotesActivity::class.java) { notes ->
            all<EditText>(notes.window.decorView).single().setText("Say it twice")
            actionButton(notes).performClick()
        }
        assertEquals("Say it twice", cardStore.getCard(101).notes)
        // The new note shows on the detail screen once the result has been handled.
        assertEquals("Say it twice", screen.find<TextView>(R.id.detailNotesTextView).text.toString())
        assertTrue(screen.find<View>(R.id.detailNotesTextView).isShown)
    }

    @Test
    fun theSelectionPopupCopiesSearchesAndAnimates() {
        // No user is logged in; the popup works on a plain dictionary entry.
        val screen = DetailScreen(100)
        // The first enhanced text view in the primary layout is taken as the word's Chinese text.
        val chinese = all<TCEnhancedTextView>(screen.find(R.id.primaryContentDetailLayout)).first()
        fun choose(position: Int) {
            chinese.performLongClick()
            // The popup is read from the fragment's private popupWindow field through reflection,
            // as the shown view tree does not expose it.
            val popup = screen.fragment.javaClass.getDeclaredField("popupWindow").apply { isAccessible = true }.get(screen.fragment) as ListPopupWindow
            // The first item offers to copy the selected word, so position 0 copies, 1 searches
            // and 2 animates.
            assertEquals("Copy “你好”", popup.listView!!.adapter.getItem(0))
            popup.performItemClick(position)
        }
        choose(0)
        val clipboard = screen.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("你好", clipboard.primaryClip!!.getItemAt(0).text)

        choose(1)
        // Searching starts a picker for a result with the word as EXTRA_TEXT; building that picker
        // here checks that the search finds the word.
        val search = shadowOf(screen.activity).nextStartedActivityForResult.intent
        assertEquals("你好", search.getStringExtra(Intent.EXTRA_TEXT))
        val picker = Robolectric.buildActivity(TCBrowserActivity.Picker::class.java, search).setup().get()
        waitFor("results") { all<TextView>(picker.window.decorView).any { it.text.startsWith("你好  nǐ hǎo") } }

        choose(2)
        answer(screen, TCDetailPopupActivity::class.java) { popup ->
            assertArrayEquals(arrayOf("你", "好"), popup.intent.getStringArrayExtra("chineses"))
            waitFor("animations") { all<TextView>(popup.window.decorView).any { it.text == "hǎo" } }
            (all<TextView>(popup.window.decorView).first { it.text == "hǎo" }.parent as View).performClick()
        }
        // Tapping a character in the popup makes the screen start a search for that one character.
        assertEquals("好", shadowOf(screen.activity).nextStartedActivityForResult.intent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun rowTapsOpenThePickerOrThePager() {
        val screen = DetailScreen(108)
        // Related rows load in the background, so each section is waited for before its row is
        // tapped.
        screen.waitForRows(R.id.measureWordsLayout)
        all<TCAbstractContentDetailLayout>(screen.find(R.id.measureWordsLayout)).single().performClick()
        // The measure-word tap starts its picker only after posted work, hence waiting for the
        // request.
        waitFor("measure words") { shadowOf(screen.activity).peekNextStartedActivityForResult() != null }
        val measureWords = Robolectric.buildActivity(TCBrowserActivity.Picker::class.java, shadowOf(screen.activity).nextStartedActivityForResult.intent).setup().get()
        assertEquals("Measure words", measureWords.title)
        val row = all<TextView>(measureWords.window.decorView).single { it.text.startsWith("只") }
        row.performClick()
        // Tapping the row in the measure-word list opens the pager on that measure word.
        assertEquals(109, shadowOf(measureWords).nextStartedActivity.getIntExtra(ContentDetailPagerActivity.EXTRA_WORD_ID, 0))

        screen.waitForRows(R.id.detailListsLayout)
        all<TCAbstractContentDetailLayout>(screen.find(R.id.detailListsLayout)).single().performClick()
        val list = Robolectric.buildActivity(TCBrowserActivity.Picker::class.java, shadowOf(screen.activity).nextStartedActivityForResult.intent).setup().get()
        assertTrue(all<TextView>(list.window.decorView).any { it.text == "猫  māo  cat" })

        screen.waitForRows(R.id.detailExamplesLayout)
        all<TCAbstractContentDetailLayout>(screen.find(R.id.detailExamplesLayout)).single().performClick()
        val pager = shadowOf(screen.activity).nextStartedActivity
        // An example row opens the pager with the example's word ID as the related IDs.
        assertArrayEquals(intArrayOf(133), pager.getIntArrayExtra(ContentDetailPagerActivity.EXTRA_RELATED_WORD_IDS))
    }

    @Test
    fun theQuizPromotionInstallsOrStaysDismissed() {
        val screen = DetailScreen(101)
        screen.find<View>(R.id.installQuizFromPromoButton).performClick()
        // The install button opens the quiz app's store page with the referrer campaign in its
        // query.
        assertEquals("market://details?id=com.zenvito.quiz&referrer=utm_campaign%3D27", shadowOf(screen.activity).nextStartedActivity.dataString)
        screen.find<View>(R.id.dismissQuizFromPromoButton).performClick()
        assertNull(screen.view.findViewById(R.id.installQuizFromPromoButton))
        // After dismissal another word's screen has no promotion either, so the dismissal outlives
        // this screen.
        assertNull(DetailScreen(105).view.findViewById(R.id.installQuizFromPromoButton))
    }
}
