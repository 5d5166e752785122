/*
 * Looks up one Hanzi character in an on-disk index file and wraps the matching entry in a
 * TCHanziResult, one at a time or as a batch on a background task. The single shared instance
 * keeps the index path, which stays null until finalPathDeterminedOrChanged sets it, so
 * searchHanzi returns null before then. The batch path calls searchHanzi for each character off
 * the calling thread and passes the collected results to the handler in onPostExecute.
 */
package com.quanetia.zenvito.shared.model

import com.quanetia.zenvito.platform.TCPlatformAsyncTask
import com.quanetia.zenvito.platform.TCPlatformContext
import java.io.File

class HanziIndex private constructor() : TCVersionedAsset {
    companion object {
        private class SearchAsyncTask(
            private val characters: List<String>,
            private val characterMode: Int,
            private val handler: (List<TCHanziResult>) -> Unit
        ) : TCPlatformAsyncTask<Void, Void, List<TCHanziResult>>() {

            /**
             * Characters whose search throws or finds nothing are skipped, so the list can be
             * shorter than the input.
             */
            override fun doInBackground(vararg voids: Void?): List<TCHanziResult>? {
                val results = ArrayList<TCHanziResult>()
                for (character in characters) {
                    try {
                        val result = HanziIndex.shared.searchHanzi(character, characterMode)
                        if (result != null)
                            results.add(result)
                    } catch (t: Throwable) {
                        print("!")
                    }
                }
                return results
            }

            override fun onPostExecute(results: List<TCHanziResult>) {
                handler(results)
            }
        }

        @JvmField
        val shared: HanziIndex = HanziIndex()
    }

    fun searchHanziAsync(characters: List<String>, characterMode: Int, handler: (List<TCHanziResult>) -> Unit) {
        SearchAsyncTask(characters, characterMode, handler).executeInParallel()
    }

    fun searchHanzi(character: String, characterMode: Int) : TCHanziResult? {
        val path = pathToIndex ?: return null

        val utf8Decoder = TCFile.newUTF8Decoder()
        val file = TCFile(path, "r")
        // The index line starts with the character and a tab; the rest is the entry
        val mem = file.seekCharacter(utf8Decoder, character.toCharArray().first(), 9, 0, file.length().toInt())
        file.tryClose()

        // drop(2) removes the first two chars of the match, so "A\tdef" yields "def".
        return if (mem == null) null else
            TCHanziResult(character, mem.drop(2), characterMode)
    }

    override val pathToAsset: String
        get() = "hanzi.mp3"
    override val latestVersion: String
        get() = "4.2"
    override val approximateFinalSize: Long
        get() = 9800000L

    private var pathToIndex: String? = null
    /**
     * The path is stored even when the file is missing; the return value only reports whether it
     * exists.
     */
    override fun finalPathDeterminedOrChanged(context: TCPlatformContext?, path: String?): Boolean {
        pathToIndex = path + "hanzi.index"
        return File(pathToIndex!!).exists()
    }

}
