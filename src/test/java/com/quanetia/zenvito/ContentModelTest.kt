/*
 * Robolectric tests for the content model, each run after TestServer.use(): pinyin, zhuyin and
 * splitting rules, stream string reading, card training progress, dictionary lookup and search
 * order, importing cards under the free-account limit, reassigning lists, downloads of discussion
 * counts and audio, and persisted user settings. Several tests start with logIn() and use its
 * result as the parent of new lists. Listeners are checked right after the call, except for the
 * downloads, which wait with waitFor.
 */
package com.quanetia.zenvito

import android.util.SparseIntArray
import com.quanetia.zenvito.shared.model.TCAbstractContent
import com.quanetia.zenvito.shared.model.TCCard
import com.quanetia.zenvito.shared.model.TCCardStore
import com.quanetia.zenvito.shared.model.TCContentGroup
import com.quanetia.zenvito.shared.model.TCDictionaryEntry
import com.quanetia.zenvito.shared.model.TCDictionaryStore
import com.quanetia.zenvito.shared.model.TCUser
import com.quanetia.zenvito.shared.utils.TCCardTrainingUtils
import com.quanetia.zenvito.shared.utils.TCContentBridge
import com.quanetia.zenvito.shared.utils.TCFileUtils
import com.quanetia.zenvito.shared.utils.TCInputStream
import com.quanetia.zenvito.shared.utils.TCIntSet
import com.quanetia.zenvito.shared.utils.TCStringUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.SequenceInputStream

@RunWith(RobolectricTestRunner::class)
class ContentModelTest {

    /**
     * These are getters, so every use calls getShared again instead of keeping an instance from
     * when the test object was built.
     */
    private val dictionary get() = TCDictionaryStore.getShared(context())
    private val cardStore get() = TCCardStore.getShared(context())

    /**
     * Runs before each test.
     */
    @Before
    fun startServer() = TestServer.use()

    @Test
    fun pinyinZhuyinAndChineseSplittingRules() {
        assertEquals("ni3 hao3", TCStringUtils.getNumericFromPinyin("nǐ hǎo"))
        // "sheng" has no tone mark, so it gets 5, and ǜ becomes "u:".
        assertEquals("xue2 sheng5 lu:4", TCStringUtils.getNumericFromPinyin("xué sheng lǜ"))
        assertEquals("ㄋㄧˇ ㄏㄠˇ", TCStringUtils.getZhuyinFromNumeric("ni3 hao3"))
        // This one line covers an emptied final (zhi), j/q/x with ü (xue), y and w rewriting (you,
        // wei), the leading neutral mark (ma5) and "u:" input (lu:4).
        assertEquals("ㄓ ㄒㄩㄝˊ ㄧㄡˇ ㄨㄟˋ ˙ㄇㄚ ㄌㄩˋ", TCStringUtils.getZhuyinFromNumeric("zhi1 xue2 you3 wei4 ma5 lu:4"))

        val chinese = ArrayList<String>()
        val pinyin = ArrayList<String>()
        // The full-width "？" is not Han and the "?" token strips to nothing, so three characters
        // pair with three syllables.
        assertTrue(TCStringUtils.parseChineseAndPinyinIntoMatchingArrays("你好吗？", "nǐ hǎo ma ?", chinese, pinyin, true))
        assertEquals(listOf("你", "好", "吗"), chinese)
        assertEquals(listOf("nǐ", "hǎo", "ma"), pinyin)
        chinese.clear(); pinyin.clear()
        // The counts differ, two against one, so requireMatch empties both lists.
        assertFalse(TCStringUtils.parseChineseAndPinyinIntoMatchingArrays("你好", "nǐ", chinese, pinyin, true))
        assertTrue(chinese.isEmpty() && pinyin.isEmpty())
        // Without requireMatch, the result is false but the two characters remain.
        assertFalse(TCStringUtils.parseChineseAndPinyinIntoMatchingArrays("你好", "nǐ", chinese, pinyin))
        assertEquals(2, chinese.size)

        // Both full-width marks become spaces, then the runs collapse and the ends are trimmed.
        assertEquals("你好 世界", TCStringUtils.sanitise(" 你好，世界！ ", false, true))
        assertEquals("你好，世界！", TCStringUtils.sanitise("你好，世界！", true, false))
        assertTrue(TCStringUtils.componentsSharedIgnoreCase("Good; well", "WELL, fine", "[;,]"))
        assertFalse(TCStringUtils.componentsSharedIgnoreCase("good", "goodness", "[;,]"))
    }

    @Test
    fun stringsAreReadToTheStreamsEndOrTheBuffersSize() {
        // a stream that tells only part of its length as available, as a network stream does
        val parts = SequenceInputStream(ByteArrayInputStream("你".toByteArray()), ByteArrayInputStream("好".toByteArray()))
        // "你" and "好" are three UTF-8 bytes each, and the SequenceInputStream reports only the
        // first part's three as available, so a full result proves reading goes on to the end.
        assertEquals("你好", TCFileUtils.readString(parts))
        val record = TCInputStream(ByteArrayInputStream("hello\n".toByteArray()), false)
        // The four-byte buffer caps the result at "hell" although the terminator comes later.
        assertEquals("hell", record.readString(4, '\n'.code.toByte(), ByteArray(4)))
    }

    @Test
    fun aCardIsTrainedThroughItsModesToLearnedAndUnlearnedAgain() {
        val card = TCCard.cardFromContent(dictionary.getContentWithID(101))
        // The card trains in exactly these two modes.
        card.trainingModeSet = TCCardTrainingUtils.setWithModes(TCCardTrainingUtils.MODE_TRANSLATION, TCCardTrainingUtils.MODE_RECOGNITION).toByte()
        val normal = TCCardTrainingUtils.LEARNING_CONDITION_NORMAL
        TCCardTrainingUtils.addToCardWrong(card, TCCardTrainingUtils.MODE_TRANSLATION, 1)
        // After one wrong answer in translation, three more right answers are needed to pass that
        // mode.
        assertEquals(3, TCCardTrainingUtils.requiredMoreRightForPassInMode(card, TCCardTrainingUtils.MODE_TRANSLATION, normal))
        for (answer in 1..3) TCCardTrainingUtils.addToCardRight(card, TCCardTrainingUtils.MODE_TRANSLATION, 1, normal)
        // Three right answers pass translation, so recognition comes next.
        assertEquals(TCCardTrainingUtils.MODE_RECOGNITION, TCCardTrainingUtils.nextActiveTrainingMode(card, TCCardTrainingUtils.MODE_TRANSLATION, normal))
        assertEquals(0.6f, TCCardTrainingUtils.progressTowardsPassesInAllModes(card, normal), 0.001f)
        TCCardTrainingUtils.addToCardRight(card, TCCardTrainingUtils.MODE_RECOGNITION, 2, normal)
        // Passing recognition as well finishes the card.
        assertTrue(TCCardTrainingUtils.isCardFinished(card.status))

        // A non-default value makes the change to 2 by the unlearning call visible.
        card.sleepingDays = 4
        TCCardTrainingUtils.cardUnlearnedWithTrainingModesIfNone(card, 1, 2)
        assertTrue(TCCardTrainingUtils.isCardTrainable(card))
        assertEquals(2, card.sleepingDays)
        // The expected mode set after unlearning; the next assertion shows translation is active
        // again.
        assertEquals(9, card.trainingModeSet.toInt())
        assertEquals(TCCardTrainingUtils.MODE_TRANSLATION, TCCardTrainingUtils.nextActiveTrainingMode(card, TCCardTrainingUtils.MODE_TRANSLATION, normal))

        // An empty mode set is replaced by the IfNone call, so the card is not left without a mode
        // to train.
        card.trainingModeSet = 0
        TCCardTrainingUtils.cardUnlearnedWithTrainingModesIfNone(card, 1, 0)
        assertEquals(1, card.trainingModeSet.toInt())
    }

    @Test
    fun dictionaryLooksUpByWordIDAndRanksSearches() {
        assertEquals("你好", dictionary.getContentWithID(100).chineseSimplified)
        assertEquals("書", dictionary.getContentWithID(106).chineseTraditional)
        assertEquals("很", dictionary.getContentWithID(135).chineseSimplified)
        // The fixture's word IDs run from 100 to 135, so IDs just outside the range are absent.
        assertNull(dictionary.getContentWithID(99))
        assertNull(dictionary.getContentWithID(136))
        assertArrayEquals(intArrayOf(130), dictionary.getContentWithID(100).linkedIDsAsIntArray)
        // The two arguments yield different written forms of the same measure word.
        assertArrayEquals(arrayOf("只"), dictionary.getContentWithID(108).getMeasureWordsArray(10))
        assertArrayEquals(arrayOf("隻"), dictionary.getContentWithID(108).getMeasureWordsArray(21))

        fun ids(query: String, whole: Boolean = false, excluded: TCIntSet? = null) =
            dictionary.search(query, 0, whole, excluded).map { it.wordID }
        // Whole-word matches come first; the search without whole keeps them in front and adds the
        // partial matches after.
        assertEquals(listOf(101, 103, 104, 102), ids("好", true))
        assertEquals(listOf(101, 103, 104, 102, 100, 130, 132, 131), ids("好"))
        // Excluding 101 drops it and leaves the rest in the same order.
        assertEquals(listOf(103, 104, 102), ids("好", true, TCIntSet(1).apply { set(101) }))
        assertEquals(101, ids("good").first())
        // Pinyin without tones still finds words.
        assertEquals(listOf(113, 112, 114), ids("zhong"))
        assertEquals(listOf(118), ids("bank"))
        assertTrue(ids("nothing like it").isEmpty())
    }

    @Test
    fun cardsAreImportedIntoListsUpToTheFreeLimit() {
        // The root group returned by logIn is the parent of the new list.
        val root = logIn()
        val lists = listOf(cardStore.addGroup("Greetings", root))
        var added: List<TCAbstractContent>? = null
        var limit: Pair<Boolean, Boolean>? = null
        val listener = object : TCContentBridge.AddedCardsListener {
            override fun onAddedCards(cardContents: List<TCAbstractContent>, cardStore: TCCardStore, user: TCUser, addedAllMissing: Boolean,
                                      reachedUserLimit: Boolean, assignedToLists: Boolean, wouldLikeToSeeUpgrades: Boolean) {
                added = cardContents
                limit = reachedUserLimit to wouldLikeToSeeUpgrades
            }
            override fun onAborted(reason: Int) {}
        }
        // The assertions that follow read the listener's values at once, so the listener must have
        // been called before importIntoCardStore returns.
        TCContentBridge.importIntoCardStore(context(), intArrayOf(100, 125), lists, dictionary, listener)
        assertEquals(listOf(100, 125), added!!.map { it.wordID })
        // Below the limit, neither flag is set.
        assertEquals(false to false, limit)
        assertEquals(listOf("Greetings"), cardStore.getGroupsContainingContent(context(), cardStore.getCard(100), false).map { it.name })
        assertEquals(listOf("Greetings"), TCContentBridge.getAndVerifyExistenceOfLastListsImportedInto(context())!!.map { it.name })
        // An imported card starts out trainable.
        assertTrue(TCCardTrainingUtils.isCardTrainable(cardStore.getCard(125)))

        // IDs from 1000 lie outside the fixture's range; these LIMIT - 2 cards plus 100 and 125
        // bring the store exactly to FREE_ACCOUNT_CARD_LIMIT.
        for (wordID in 1000 until 1000 + TCContentBridge.FREE_ACCOUNT_CARD_LIMIT - 2) {
            cardStore.updateCard(context(), TCCard(wordID, "字", "字", "zì", "character", null, null, null, null), false)
        }
        // At the limit, nothing is added, both flags are set and 101 stays out of the store.
        TCContentBridge.importIntoCardStore(context(), intArrayOf(101), lists, dictionary, listener)
        assertTrue(added!!.isEmpty())
        assertEquals(true to true, limit)
        assertNull(cardStore.getCard(101))

        // Kind 1, which userInfo names subscriber, lets the same import through.
        TCUser.getShared(context()).verifiedKind = 1
        TCContentBridge.importIntoCardStore(context(), intArrayOf(101), lists, dictionary, listener)
        assertEquals(listOf(101), added!!.map { it.wordID })
    }

    @Test
    fun listsAreReassignedAndACardWithoutListsIsDeleted() {
        val root = logIn()
        val first = cardStore.addGroup("First", root)
        val second = cardStore.addGroup("Second", root)
        val card = TCCard.cardFromContent(dictionary.getContentWithID(106))
        cardStore.updateCard(context(), card, false)
        cardStore.addCardToGroups(106, listOf(first))
        var deleted: Boolean? = null
        val listener = object : TCContentBridge.AssignedCardsListener {
            override fun onAssignedCards(cardContents: List<TCAbstractContent>, cardStore: TCCardStore, user: TCUser, deletedSome: Boolean) { deleted = deletedSome }
            override fun onAborted(reason: Int) {}
        }
        // The card moves from First to Second exclusively; since it still has a list, nothing is
        // deleted.
        TCContentBridge.assignExistingCardsExclusivelyToListsOrDeleteIfNone(context(), intArrayOf(106), listOf(second), listener)
        assertEquals(false, deleted)
        assertEquals(listOf(second), cardStore.getGroupsContainingContent(context(), card, false))
        // Reassigning cards does not move the list away from its root parent.
        assertEquals(root, cardStore.getParentOfGroup(second))

        // With no lists left, the card is deleted, and a lookup by its word ID falls back to the
        // dictionary entry.
        TCContentBridge.assignExistingCardsExclusivelyToListsOrDeleteIfNone(context(), intArrayOf(106), emptyList<TCContentGroup>(), listener)
        assertEquals(true, deleted)
        assertNull(cardStore.getCard(106))
        assertTrue(TCContentBridge.getCardWithWordIDOrDictionaryEntryIfNotFound(context(), 106) is TCDictionaryEntry)
    }

    @Test
    fun discussionCountsAndAudioComeFromTheServer() {
        var counts: SparseIntArray? = null
        // The counts arrive asynchronously, so waitFor polls until the listener has set them.
        TCContentBridge.downloadDiscussionCounts(context(), intArrayOf(100, 105, 106), object : TCContentBridge.DiscussionCountsListener {
            override fun onDiscussionCountsDetermined(discussionCounts: SparseIntArray?) { counts = discussionCounts }
            override fun onAborted(reason: Int) {}
        })
        waitFor("counts") { counts != null }
        // SparseIntArray.get returns 0 for a missing key, so the 0 for 106 passes whether it is
        // missing or stored as 0.
        assertEquals(listOf(12, 7, 0), listOf(100, 105, 106).map { counts!!.get(it) })

        TCContentBridge.downloadAudioForContent(context(), 106, false)
        val file = TCContentBridge.audioFileForContent(context(), 106)
        // Waits until the downloaded file is as long as the stub the server serves, read relative
        // to the working directory.
        waitFor("audio") { file.length() == java.io.File("stubs/syncserver-data/audio/106.mp3").length() }
    }

    @Test
    fun theUsersSettingsAreSavedForTheNextStart() {
        logIn("li", "panda", 1)
        val user = TCUser.getShared(context())
        user.setHideQuizPromo(true, true)
        // Clearing the private static "shared" field by reflection makes getShared build a new
        // user, so the assertions can only pass on state that was saved.
        TCUser::class.java.getDeclaredField("shared").apply { isAccessible = true }.set(null, null)
        val again = TCUser.getShared(context())
        assertEquals("li", again.username)
        assertEquals(1, again.verifiedKind)
        assertTrue(again.hideQuizPromo && again.verified)
    }
}
