/*
 * Looks up a character's decomposition in one of two tab-separated index files, simplified or
 * traditional, chosen by the user's Chinese form. finalPathDeterminedOrChanged must run first to
 * set the file paths. decomposition then reads one line per character, and fromString parses that
 * line. decompositionsAsync runs these lookups in a TCPlatformAsyncTask and passes the collected
 * results to a callback.
 */
package com.quanetia.zenvito.shared.model

import com.quanetia.zenvito.platform.TCPlatformAsyncTask
import com.quanetia.zenvito.platform.TCPlatformContext
import com.quanetia.zenvito.shared.utils.TCHanziUtils
import java.io.File

class HanziDecompositionIndex private constructor() : TCVersionedAsset {

    companion object {
        @JvmField
        val shared = HanziDecompositionIndex()

        private class DecompositionsAsyncTask(val index: HanziDecompositionIndex,
                                      val context: TCPlatformContext,
                                      val characters: List<String>,
                                      val chineseForm: Int,
                                      val language: Int,
                                      private val handler: (List<HanziDecomposition>) -> Unit) : TCPlatformAsyncTask<Void, Void, List<HanziDecomposition>>() {
            override fun doInBackground(vararg params: Void): List<HanziDecomposition> {
                // Characters without a matching line are dropped, so the result can be shorter
                // than the input and is not index-aligned with it.
                return characters.mapNotNull { index.decomposition(it, chineseForm, language) }
            }

            override fun onPostExecute(contents: List<HanziDecomposition>) {
                handler(contents)
            }
        }
    }

    private var pathToSimpIndex: String? = null
    private var pathToTradIndex: String? = null

    /**
     * The path is used as a prefix with no separator added, so "/x/" yields
     * "/x/simpl_decomposition.list". Only the simplified file's existence is reported.
     */
    override fun finalPathDeterminedOrChanged(context: TCPlatformContext?, path: String?): Boolean {
        pathToSimpIndex = "${path}simpl_decomposition.list"
        pathToTradIndex = "${path}trad_decomposition.list"
        return File(pathToSimpIndex).exists()
    }

    fun decompositionsAsync(context: TCPlatformContext,
                            characters: List<String>,
                            chineseForm: Int,
                            language: Int,
                            handler: (List<HanziDecomposition>) -> Unit) {
        DecompositionsAsyncTask(this, context, characters, chineseForm, language, handler).executeInParallel()
    }

    fun decomposition(character: String, chineseForm: Int, language: Int): HanziDecomposition? {
        val decoder = TCFile.newUTF8Decoder()
        // Primary Chinese type 10 selects the simplified index
        val isSimplified = TCAbstractContent.getPrimaryChineseType(chineseForm) == TCAbstractContent.CHINESE_TYPE_SIMPLIFIED
        val path = if (isSimplified) pathToSimpIndex else pathToTradIndex
        val file = TCFile(path, "r")
        // Searches the whole file for only the first UTF-16 unit of the character. An empty string
        // throws.
        val line = file.seekCharacter(decoder, character.toCharArray().first(), 0x9, 0, file.length().toInt())
        file.tryClose()
        // Returns null when no line matches, or when the line has too few fields for the language
        // offset.
        return line?.let { HanziDecomposition.Companion.fromString(it, language) }
    }

    override val pathToAsset: String
        get() = "decomp.mp3"
    override val approximateFinalSize: Long
        get() = 5500000
    override val latestVersion: String
        get() = "1"
}

// Parses one tab-separated index line; the YouTube ID column depends on the language offset
fun HanziDecomposition.Companion.fromString(string: String, languageOffset: Int): HanziDecomposition? {
    val fields = string.split("\t")
    // The YouTube ID is read from field languageOffset + 8, so a line needs at least
    // languageOffset + 9 fields. For example, offset 0 needs 9 fields, and the ID is in the ninth.
    if (fields.size < languageOffset + 9) return null
    val character = fields[0]
    val rest = fields.drop(1)
    val wordIDs = rest[0].split(" ").map { TCHanziUtils.intFromEncodedString(it) }
    // A non-numeric HSK level becomes 999, whereas a non-numeric frequency rank or an unknown
    // layout string throws.
    val hskLevel = rest[1].toIntOrNull() ?: 999
    val frequencyRank = rest[2].toInt()
    val radical = rest[3]
    val layout = HanziDecomposition.Layout.values().first { it.representation == rest[4] }
    val parts = rest[5].split(" ").toMutableList()
    val youTubeID = rest[languageOffset + 7]
    // Triple layouts given with only two parts repeat one of them
    if (layout == HanziDecomposition.Layout.TRIPLE_VERTICAL_ONE_THEN_TWO && parts.size == 2) {
        parts.add(parts[1])
    }
    if (layout == HanziDecomposition.Layout.TRIPLE_VERTICAL_TWO_THEN_ONE && parts.size == 2) {
        parts.add(0, parts[0])
    }
    if (layout == HanziDecomposition.Layout.TRIPLE_HORIZONTAL && parts.size == 2) {
        parts.add(parts[0])
    }
    // An empty YouTube column becomes null.
    return HanziDecomposition(character, wordIDs, layout, parts, hskLevel, frequencyRank, radical,
            youTubeID.takeIf { it.isNotEmpty() })
}
