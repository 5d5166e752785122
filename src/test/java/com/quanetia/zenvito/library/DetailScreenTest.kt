/*
 * Robolectric tests of what the detail screen shows for a word: the pager with discussion counts,
 * the related tab, the characters tab with decompositions, the card and learn-this panels,
 * reloading after a root change, and playing audio. Each test opens DetailScreen for dictionary
 * word IDs against the loopback sync server and uses waitFor for content that background tasks
 * deliver through the main looper. Tests that need a card call logIn part way, so screens opened
 * before and after show the logged-out and logged-in states.
 */
package com.quanetia.zenvito.library

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.quanetia.zenvito.TestServer
import com.quanetia.zenvito.context
import com.quanetia.zenvito.logIn
import com.quanetia.zenvito.library.controller.ContentDetailPagerActivity
import com.quanetia.zenvito.library.view.HanziDecompositionLayout
import com.quanetia.zenvito.library.view.TCAbstractContentDetailLayout
import com.quanetia.zenvito.library.view.TCHanziView
import com.quanetia.zenvito.shared.model.TCAbstractContent
import com.quanetia.zenvito.shared.model.TCCard
import com.quanetia.zenvito.shared.model.TCCardStore
import com.quanetia.zenvito.shared.model.TCDictionaryStore
import com.quanetia.zenvito.shared.model.TCUser
import com.quanetia.zenvito.shared.utils.TCContentBridge
import com.quanetia.zenvito.shared.utils.TCDownloadTask
import com.quanetia.zenvito.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DetailScreenTest {

    @Before
    fun startServer() = TestServer.use()

    @Test
    fun pagerOpensTheWordAndSwipesToARelatedOneWithItsDiscussionCount() {
        // The word plus its two related IDs give three pages, starting on the word itself.
        val screen = DetailScreen(100, intArrayOf(105, 101))
        assertEquals(3, screen.pager.adapter!!.count)
        assertEquals(0, screen.pager.currentItem)
        val primary = R.id.primaryContentDetailLayout
        assertEquals("你好 | nǐ hǎo | hello; hi", text(screen.find(primary)))
        val counts = screen.activity.window.decorView
        // The discussion count arrives from the server later than the page content, so it is
        // waited for on every page change.
        waitFor("count") { text(counts).startsWith("12 discussions") }
        screen.pager.currentItem = 1
        waitFor("swipe") { text(screen.find(primary)).startsWith("你 | nǐ") }
        waitFor("count") { text(counts).startsWith("7 discussions") }

        // re-creation, as on rotation, keeps the page, and only its fragment is resumed
        screen.controller.recreate()
        assertEquals(1, screen.pager.currentItem)
        // Of all the pager's fragments only the page on screen is resumed.
        assertEquals(1, screen.activity.supportFragmentManager.fragments.count { it.isResumed })
        assertTrue(text(screen.find(primary)).startsWith("你 | nǐ"))
        waitFor("count") { text(screen.activity.window.decorView).startsWith("7 discussions") }
    }

    @Test
    fun relatedTabShowsMeasureWordsExamplesOtherDefinitionsAndLists() {
        val good = DetailScreen(101)
        assertEquals(listOf("今天天气很好。 | jīn tiān tiān qì hěn hǎo . | The weather is good today. | ›"), good.waitForRows(R.id.detailExamplesLayout))
        assertEquals(listOf("好 | hǎo | very; quite | ›", "好 | hǎo | OK; (indicates completion) | ›", "好 | hào | to like; to be fond of | ›"),
            good.waitForRows(R.id.otherDefinitionsLayout))
        assertEquals(listOf("HSK 1 | ›"), good.waitForRows(R.id.detailListsLayout))
        assertFalse(good.find<View>(R.id.detailNoTabContents).isShown)

        val bank = DetailScreen(118)
        assertEquals(listOf("家 | ›"), bank.waitForRows(R.id.measureWordsLayout))
        assertEquals(listOf("Finance | Subscribers only | ›"), bank.waitForRows(R.id.detailListsLayout))
        // A subscribers-only list row has no click listener, so a free user cannot open it.
        assertFalse(all<TCAbstractContentDetailLayout>(bank.find(R.id.detailListsLayout)).single().hasOnClickListeners())

        val woman = DetailScreen(122)
        // Word 122 has no related content; the empty-tab note is checked only once both searches
        // have produced a value.
        waitFor("searches") { woman.fragment.viewModel.otherDefinitions.value != null && woman.fragment.viewModel.relatedGroups.value != null }
        assertTrue(woman.find<View>(R.id.detailNoTabContents).isShown)
    }

    /**
     * Both asset files must exist under filesDir before decompositions can show.
     */
    private fun assetsInstalled(screen: DetailScreen) = waitFor("assets") {
        File(screen.activity.filesDir, "assets/decomp/simpl_decomposition.list").exists() && File(screen.activity.filesDir, "assets/hanzi/hanzi.index").exists()
    }

    @Test
    fun charactersTabDecomposesEachCharacter() {
        val screen = DetailScreen(100)
        assetsInstalled(screen)
        screen.find<View>(R.id.charactersTabSegment).performClick()
        // The spinner shows while the characters are decomposed and hides once their layouts are
        // filled.
        assertTrue(screen.find<View>(R.id.detailSpinner).isShown)
        waitFor("characters") { all<HanziDecompositionLayout>(screen.find(R.id.detailCharactersLayout)).size == 2 }
        assertFalse(screen.find<View>(R.id.detailSpinner).isShown)
        assertFalse(screen.find<View>(R.id.detailExamplesLayout).isShown)

        val hao = all<HanziDecompositionLayout>(screen.find(R.id.detailCharactersLayout))[1]
        assertEquals("hǎo", hao.findViewById<TextView>(R.id.hanziRomanisationTextView).text.toString())
        val entries = all<TCAbstractContentDetailLayout>(hao.findViewById(R.id.hanziCharacterLayout))
        // Only the first two words containing the character and a "1 more" row are visible;
        // tapping that row shows the third and hides itself.
        assertEquals(listOf(true, true, false, true), entries.map { it.visibility == View.VISIBLE })
        assertEquals("1 more", text(entries[3]))
        assertEquals(listOf("1. 女 | nǚ | woman", "2. 子 | zǐ | child"), all<TCAbstractContentDetailLayout>(hao.findViewById(R.id.hanziPartsLayout)).map { text(it) })
        assertTrue(hao.findViewById<View>(R.id.hanziLayoutImage).visibility == View.VISIBLE)
        // The stroke animation for 好 has six strokes.
        assertEquals(6, all<TCHanziView>(hao).single().animation.strokes.size)

        entries[3].performClick()
        assertEquals(listOf(true, true, true, false), entries.map { it.visibility == View.VISIBLE })

        hao.findViewById<View>(R.id.hanziYouTubeButton).performClick()
        // The video button opens a link whose v parameter names the character's writing video.
        assertEquals("hao-writing", shadowOf(screen.activity).nextStartedActivity.data!!.getQueryParameter("v"))
        // 你 has no video, so its button is gone.
        assertEquals(View.GONE, all<HanziDecompositionLayout>(screen.find(R.id.detailCharactersLayout))[0].findViewById<View>(R.id.hanziYouTubeButton).visibility)

        entries[1].performClick()
        val pager = shadowOf(screen.activity).nextStartedActivity
        assertEquals(103, pager.getIntExtra(ContentDetailPagerActivity.EXTRA_WORD_ID, 0))
        // A word row opens the pager on that word, with every word listed for the character as the
        // related IDs.
        assertArrayEquals(intArrayOf(101, 103, 104), pager.getIntArrayExtra(ContentDetailPagerActivity.EXTRA_RELATED_WORD_IDS))

        // given another character's model, the layout shows that character alone
        val ni = all<HanziDecompositionLayout>(screen.find(R.id.detailCharactersLayout))[0]
        // Assigning the other character's view model rebinds the layout, so it shows 你 alone, with
        // one stroke view.
        hao.viewModel = ni.viewModel
        assertEquals(text(ni), text(hao))
        assertEquals(1, all<TCHanziView>(hao).size)

        val bank = DetailScreen(118)
        bank.find<View>(R.id.charactersTabSegment).performClick()
        waitFor("characters") { all<HanziDecompositionLayout>(bank.find(R.id.detailCharactersLayout)).size == 2 }
        val yin = all<HanziDecompositionLayout>(bank.find(R.id.detailCharactersLayout))[0]
        // 银行 is asked for under both characters, and is listed once under 银
        assertEquals(listOf("银行 | yín háng | bank | ›"), all<TCAbstractContentDetailLayout>(yin.findViewById(R.id.hanziCharacterLayout)).map { text(it) })
    }

    @Test
    fun charactersBeforeTheAssetsAreInstalledShowWithoutDecompositions() {
        // With downloads pointed at port 9 on loopback the assets are not installed, and the tab
        // falls back to the romanisation of each character.
        TCDownloadTask.serverAddress = "http://127.0.0.1:9"
        val screen = DetailScreen(100)
        screen.find<View>(R.id.charactersTabSegment).performClick()
        waitFor("spinner") { !screen.find<View>(R.id.detailSpinner).isShown }
        assertEquals(listOf("nǐ", "hǎo"), all<HanziDecompositionLayout>(screen.find(R.id.detailCharactersLayout)).map { text(it) })
    }

    @Test
    fun aCardShowsItsPanelAndADictionaryEntryTheLearnThisPanel() {
        // leaving while a reloaded word's ad has not answered yet
        val leaving = DetailScreen(101)
        // This screen reloads its word and is destroyed before the ad answers; the idle then runs
        // the late callbacks against the destroyed screen.
        leaving.fragment.viewModel.reloadContent()
        leaving.controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()

        val entry = DetailScreen(101)
        assertTrue(entry.find<View>(R.id.learnThisLayout).isShown)
        assertFalse(entry.find<View>(R.id.cardSettingsLayout).isShown)
        assertEquals("Create a flash card", entry.find<TextView>(R.id.learnThisButton).text)
        // With no ad served the banner hides, and the failure is logged as an analytics event.
        waitFor("ad failure") { !entry.find<View>(R.id.adBannerLayout).isShown }
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "detail_ad_failed" })

        logIn()
        val card = TCCard.cardFromContent(TCDictionaryStore.getShared(context()).getContentWithID(101))
        // Mode set 9 is what the modes text below shows as "Translation, recognition".
        card.trainingModeSet = 9
        TCCardStore.getShared(context()).updateCard(context(), card, false)
        val screen = DetailScreen(101)
        assertTrue(screen.find<View>(R.id.cardSettingsLayout).isShown)
        assertFalse(screen.find<View>(R.id.learnThisLayout).isShown)
        assertEquals("Card — learning", screen.find<TextView>(R.id.detailCardTextView).text)
        assertEquals("Translation, recognition", screen.find<TextView>(R.id.detailModesTextView).text)
        assertEquals("0 lists", screen.find<TextView>(R.id.listsButton).text)
        assertTrue(screen.find<View>(R.id.detailNotesLayout).isShown)
    }

    @Test
    fun aMajorRootChangeReloadsTheWord() {
        val screen = DetailScreen(105)
        assertTrue(screen.find<View>(R.id.learnThisLayout).isShown)
        val root = logIn()
        // Imports word 105 as a card into a new list named "Words"; the listener ignores the
        // outcome.
        TCContentBridge.importIntoCardStore(context(), intArrayOf(105), listOf(TCCardStore.getShared(context()).addGroup("Words", root)),
            TCDictionaryStore.getShared(context()), object : TCContentBridge.AddedCardsListener {
                override fun onAddedCards(cardContents: List<TCAbstractContent>, cardStore: TCCardStore, user: TCUser, addedAllMissing: Boolean,
                                          reachedUserLimit: Boolean, assignedToLists: Boolean, wouldLikeToSeeUpgrades: Boolean) {}
                override fun onAborted(reason: Int) {}
            })
        // userChanged causes the major root change the open screen reloads on, switching it to the
        // card panel with one list.
        TCCardStore.getShared(context()).userChanged()
        waitFor("reload") { screen.find<View>(R.id.cardSettingsLayout).isShown }
        assertEquals("1 list", screen.find<TextView>(R.id.listsButton).text)
        // the reload replaces the banner rather than adding one
        assertEquals(1, all<AdView>(screen.find(R.id.adBannerLayout)).size)
    }

    @Test
    fun listenDownloadsTheWordsAudioAndPlaysIt() {
        val screen = DetailScreen(100)
        val file = TCContentBridge.audioFileForContent(context(), 100)
        // The shadow player is told the downloaded file lasts 1000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(1000, 0))
        screen.find<View>(R.id.listenButton).performClick()
        // The button is disabled at once, while the download and playback run.
        assertFalse(screen.find<View>(R.id.listenButton).isEnabled)
        waitFor("playing") { ShadowLog.getLogsForTag("TCContentBridge").any { it.msg == "Playing " + file.path } }
        // Playback starts only after the whole sample file has been downloaded to the word's audio
        // file.
        assertEquals(File("stubs/syncserver-data/audio/100.mp3").length(), file.length())
    }
}
