/*
 * Loads what a word detail screen shows for one word ID and exposes it as LiveData. Setting wordID
 * runs reloadContent, which publishes the entry synchronously. It then fills measure words,
 * examples, other definitions and related groups, each only while its LiveData is still empty.
 * Switching tab to CHARACTERS or COMBINED runs loadCharacters, which needs content to be set
 * already. It chains three asynchronous lookups (decompositions, dictionary entries, hanzi search)
 * before publishing one HanziViewModel per character. The private helpers sort hanzi definitions
 * and format them into styled text.
 */
package com.quanetia.zenvito.library.viewmodel

import android.app.Application
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.quanetia.zenvito.library.R
import com.quanetia.zenvito.platform.TCPlatformContext
import com.quanetia.zenvito.shared.model.HanziDecomposition
import com.quanetia.zenvito.shared.model.HanziDecompositionIndex
import com.quanetia.zenvito.shared.model.HanziIndex
import com.quanetia.zenvito.shared.model.TCAbstractContent
import com.quanetia.zenvito.shared.model.TCCard
import com.quanetia.zenvito.shared.model.TCContentGroup
import com.quanetia.zenvito.shared.model.TCDictionaryStore
import com.quanetia.zenvito.shared.model.TCFileBackedStore
import com.quanetia.zenvito.shared.model.TCHanziResult
import com.quanetia.zenvito.shared.model.TCUser
import com.quanetia.zenvito.shared.utils.TCContentBridge
import com.quanetia.zenvito.shared.utils.TCStringUtils

import java.util.Locale

/**
 * Appends the text and spans exactly the appended range. On a builder holding 3 chars, appending 2
 * applies what to 3..5. SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge out of
 * the span.
 */
fun SpannableStringBuilder.appendCompat(text: CharSequence, what: Any): SpannableStringBuilder {
    append(text)
    setSpan(what, length - text.length, length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return this
}

class ContentDetailViewModel(application: Application) : AndroidViewModel(application) {

    enum class Tab {
        RELATED_ENTRIES,
        CHARACTERS,
        COMBINED
    }

    /**
     * Assigning null leaves every published value as it was, because reloadContent returns at
     * once.
     */
    var wordID: Int? = null
        set(value) {
            field = value
            reloadContent()
        }

    var tab: Tab =  Tab.RELATED_ENTRIES
        set(value) {
            field = value

            // Only these two tabs need the per-character breakdown. loadCharacters itself skips
            // repeat work for the same word.
            if (value == Tab.CHARACTERS || tab == Tab.COMBINED) {
                loadCharacters()
            }
        }

    /**
     * Throws if the application context yields no platform context.
     */
    val platformContext: TCPlatformContext = TCPlatformContext.Implementation.platformContextFromContext(application.applicationContext)!!
    private val _content = MutableLiveData<TCAbstractContent>()
    val content: LiveData<TCAbstractContent> = _content
    private val _examples = MutableLiveData<List<TCAbstractContent>>()
    val examples: LiveData<List<TCAbstractContent>> = _examples
    private val _otherDefinitions = MutableLiveData<List<TCAbstractContent>>()
    val otherDefinitions: LiveData<List<TCAbstractContent>> = _otherDefinitions
    private val _relatedGroups = MutableLiveData<List<TCContentGroup>>()
    val relatedGroups: LiveData<List<TCContentGroup>> = _relatedGroups
    private val _measureWords = MutableLiveData<TCAbstractContent>()
    val measureWords: LiveData<TCAbstractContent> = _measureWords
    /**
     * One row of the character breakdown. It holds a character with its romanisation, search
     * result, decomposition and resolved parts, plus its dictionary entries split by whether their
     * pinyin matches the word's.
     */
    data class HanziViewModel(val character: String,
                              val hanziResult: TCHanziResult?,
                              val romanisation: String,
                              val primaryEntries: List<TCAbstractContent>,
                              val otherEntries: List<TCAbstractContent>,
                              val decomposition: HanziDecomposition?,
                              val parts: List<TCHanziResult>?)
    private val _hanziViewModels = MutableLiveData<List<HanziViewModel>>()
    val hanziViewModels: MutableLiveData<List<HanziViewModel>> = _hanziViewModels
    val notes = MutableLiveData<String>()
    /**
     * The word ID whose character breakdown was last requested. loadCharacters returns early when
     * it equals the current wordID.
     */
    private var charactersLoadedForWordID: Int? = null

    private val boldSpan = StyleSpan(android.graphics.Typeface.BOLD)
    private val greySpan = ForegroundColorSpan(Color.GRAY)

    fun reloadContent() {
        val wordID = this.wordID ?: return
        val user = TCUser.getShared(platformContext)
        // _content is set before the null check, so a missing entry is still published as null and
        // nothing further loads.
        val content = TCContentBridge.getCardWithWordIDOrDictionaryEntryIfNotFound(platformContext, wordID)
        _content.value = content
        if (content == null) {
            return
        }
        val chineseType = user.chineseForm
        if (content is TCCard) {
            notes.value = content.notes
        }

        // Runs only while no measure words have been published. An entry without measure words
        // leaves the value null, so this check repeats on the next reload.
        if (_measureWords.value == null) {
            val mwss = content.getMeasureWordsArray(TCAbstractContent.getPrimaryChineseType(chineseType))
            if (mwss.isNotEmpty()) {
                val simplifiedWords = content.getMeasureWordsArray(TCAbstractContent.CHINESE_TYPE_SIMPLIFIED)
                val simplified = simplifiedWords.joinToString(", ")
                val traditionalWords = content.getMeasureWordsArray(TCAbstractContent.CHINESE_TYPE_TRADITIONAL)
                val traditional = traditionalWords.joinToString(", ")
                // Packs the joined simplified and traditional lists into a TCCard with ID 0 and
                // the remaining fields null. For example, measure words [a, b] join to "a, b".
                val card = TCCard(0,
                        simplified,
                        traditional,
                        null, null, null, null,
                        null, null)
                _measureWords.value = card
            }
        }

        val dictionaryStore = TCDictionaryStore.getShared(platformContext)
        // Gates the whole examples and other-definitions chain. Other definitions are set inside
        // the examples callback, so they only appear after the examples.
        if (_otherDefinitions.value == null) {
            var allExampleIDs = content.linkedIDsAsIntArray
            // A card with no linked IDs falls back to the linked IDs of the dictionary entry with
            // the same word ID. If that entry is missing, the empty array is kept.
            if (allExampleIDs.isEmpty()) {
                if (content is TCCard) {
                    val dictContent = dictionaryStore.getContentWithID(content.wordID)
                    dictContent?.let {
                        allExampleIDs = it.linkedIDsAsIntArray
                    }
                }
            }
            dictionaryStore.getContentsWithIDsAsync(allExampleIDs, object : TCFileBackedStore.ContentsHandler {
                override fun onComplete(contents: MutableList<TCAbstractContent>?) {
                    _examples.value = contents

                    // Searches by the simplified text only after the examples arrive.
                    dictionaryStore.searchAsync(content.chineseSimplified, 0, true, null, object: TCFileBackedStore.ContentsHandler {
                        override fun onComplete(contents: MutableList<TCAbstractContent>) {
                            // Drops the entry being shown, leaving only the other entries that
                            // share its simplified text.
                            val filtered = contents.filter { (it.wordID != content.wordID) }
                            _otherDefinitions.value = filtered
                        }
                    })
                }
            })
        }

        // Loaded only while no groups have been published.
        if (_relatedGroups.value == null) {
            dictionaryStore.getGroupsContainingContentAsync(platformContext, content, object : TCFileBackedStore.ContentGroupsHandler {
                override fun onComplete(contentGroups: MutableList<TCContentGroup>?) {
                    _relatedGroups.value = contentGroups
                }
            })
        }
    }

    private fun loadCharacters() {
        val wordID = wordID ?: return
        if (charactersLoadedForWordID != null && charactersLoadedForWordID == wordID) {
            return
        }
        charactersLoadedForWordID = wordID
        // Depends on reloadContent having published content for this word, which it does
        // synchronously when wordID is set.
        val content = content.value ?: return
        val user = TCUser.getShared(platformContext)
        val chineseType = user.chineseForm
        val offsetString = platformContext.getString(R.string.language_offset)
        // The language_offset resource must parse as an integer, because toInt throws otherwise.
        // It is passed on as the language offset that picks the YouTube column of each
        // decomposition line.
        val languageOffset = offsetString.toInt()
        val chineseString = content.getPrimaryChinese(chineseType)
        val pinyinString = content.pinyin
        val romanisationType = user.romanisationType
        val hanziArray = ArrayList<String>()
        val pinyinArray = ArrayList<String>()
        // Splits the word into per-character clusters, with the matching pinyin at the same index
        // in the second list. If the two cannot be matched, no breakdown is produced.
        if (!TCStringUtils.parseChineseAndPinyinIntoMatchingArrays(chineseString, pinyinString, hanziArray, pinyinArray, true)) {
            return
        }
        HanziDecompositionIndex.shared.decompositionsAsync(platformContext, hanziArray, chineseType, languageOffset) { decompositions ->
            val allPartsMutable = hanziArray.toMutableList()
            for (decomposition in decompositions) {
                allPartsMutable.addAll(decomposition.parts)
            }
            // Collects each character plus every component, de-duplicated in first-seen order, so
            // that one hanzi search covers both. For example, [A] with parts [B, C, B] gives [A,
            // B, C].
            val allParts = allPartsMutable.distinct()
            // Traditional Chinese forms (20, 21) search hanzi in mode 2, all others in mode 0
            val mode = if (chineseType == 20 || chineseType == 21) 2 else 0
            // The entry IDs of all characters are fetched in one batch and later split per
            // character by each decomposition's wordIDs.
            val wordIDs = decompositions.flatMap { it.wordIDs }
            val dictionaryStore = TCDictionaryStore.getShared(platformContext)
            dictionaryStore.getContentsWithIDsAsync(wordIDs.toIntArray(), object : TCFileBackedStore.ContentsHandler {
                override fun onComplete(contents: MutableList<TCAbstractContent>?) {
                    // Runs inside the entry callback, so both the hanzi results and the entries
                    // are in hand when the rows are built.
                    HanziIndex.shared.searchHanziAsync(allParts, mode) { allResults->
                        val viewModels = hanziArray.mapIndexed { index, clusterCharacter ->
                            val clusterPinyin = pinyinArray[index]
                            // 1 is numeric romanisation, 2 is zhuyin
                            val clusterRomanisation = when(romanisationType) {
                                1 -> TCStringUtils.getNumericFromPinyin(clusterPinyin)
                                2 -> TCStringUtils.getZhuyinFromNumeric(TCStringUtils.getNumericFromPinyin(clusterPinyin))
                                else -> clusterPinyin
                            }
                            // Looked up by character rather than by index, because characters
                            // without a decomposition are dropped from the list.
                            val decomposition = decompositions.firstOrNull { it.character == clusterCharacter }
                            val hanziResult = allResults.firstOrNull { it.character == clusterCharacter }
                            // Components are de-duplicated, and each is resolved to its search
                            // result, or to a bare TCHanziResult holding just the part when the
                            // search found none.
                            val parts = decomposition?.parts?.distinct()?.map { part ->
                                allResults.firstOrNull { it.character == part  } ?: TCHanziResult(part)
                            }

                            // With no decomposition, the row has no entries.
                            val matchingContents = decomposition?.let {
                                contents!!.filter { decomposition.wordIDs.contains(it.wordID) }
                            } ?: emptyList()

                            val primaryContents = matchingContents.filter { it.pinyin == clusterPinyin }
                            // Entries with other readings appear only when none match the
                            // cluster's pinyin. For example, with pinyin hǎo and entries hǎo and
                            // hào, only hǎo is kept. If only hào is present, it goes to the other
                            // list.
                            val otherContents = if (primaryContents.isEmpty()) {
                                matchingContents.filter { it.pinyin != clusterPinyin }
                            } else {
                                emptyList()
                            }

                            HanziViewModel(
                                clusterCharacter,
                                hanziResult,
                                clusterRomanisation,
                                primaryContents,
                                otherContents,
                                decomposition,
                                parts
                            )
                        }
                        _hanziViewModels.value = viewModels
                    }
                }
            })
        }
    }

    /**
     * Applies stable sorts in turn, so the last key wins and earlier keys break ties. The order is
     * preferred pinyin first, then radicals if requested, then alphabetical pinyin. For example,
     * pinyin [b, a, c] with c preferred gives [c, a, b].
     */
    private fun sortedDefinitions(definitions: List<TCHanziResult.TCHanziDefinition>,
                                  preferredPinyin: String?,
                                  preferringRadical: Boolean = false): List<TCHanziResult.TCHanziDefinition> {
        var sortedDefinitions = definitions.sortedWith(compareBy { it.pinyin })
        if (preferringRadical) {
            // false sorts before true, so entries whose word type is the radical type come first.
            sortedDefinitions = sortedDefinitions.sortedWith(compareBy { it.wordType != TCHanziResult.WORDTYPE_RADICAL })
        }
        preferredPinyin?.let {
            sortedDefinitions = sortedDefinitions.sortedWith(compareBy { it.pinyin != preferredPinyin })
        }
        return sortedDefinitions
    }

    /**
     * Builds styled text in which consecutive definitions with the same pinyin share one line, and
     * each new pinyin starts a new line in bold. For example, (hao, adj, good), (hao, v, like),
     * (hào, v, fond of) give "hao ADJ. good; V. like" and then "hào V. fond of" on the next line.
     * With includeFirstPinyin false, the first line has no pinyin prefix.
     */
    private fun stringFromDefinitions(definitions: List<TCHanziResult.TCHanziDefinition>, includeFirstPinyin: Boolean = true): CharSequence {
        var lastPinyin: String? = null
        val stringBuilder = SpannableStringBuilder()
        definitions.forEachIndexed { index, definition ->
            if (definition.pinyin != lastPinyin && (index != 0 || includeFirstPinyin)) {
                if (index != 0) {
                    stringBuilder.append("\n")
                }
                stringBuilder.appendCompat(definition.pinyin, boldSpan)
                stringBuilder.append(" ")
            } else if (index != 0){
                // No "; " is added when the previous text already ends in ';' or '.'.
                if (!stringBuilder.endsWith(";") && !stringBuilder.endsWith(".")) {
                    stringBuilder.append("; ")
                }
            }
            lastPinyin = definition.pinyin
            stringBuilder.appendCompat(definition.wordType.uppercase(Locale.getDefault()), greySpan)

            // Adds the grey ". " after the word type unless that type already ends with a full
            // stop.
            if (!stringBuilder.endsWith(".") && !stringBuilder.endsWith(". ")) {
                stringBuilder.appendCompat(". ", greySpan)
            }

            stringBuilder.append(definition.translation)
        }
        return stringBuilder
    }
}
