/*
 * Robolectric tests of downloads, the versioned Hanzi assets and their line format, and tar
 * extraction, each run after TestServer.use(). The download helper builds a TCDownloadTask, lets
 * the test add parameters, starts the task and polls until the Recorder sees a result or a
 * failure. The tests check string and file downloads, failure reasons, and asset searches once
 * preparation has finished.
 */
package com.quanetia.zenvito

import com.quanetia.zenvito.platform.TCPlatformContext
import com.quanetia.zenvito.shared.model.HanziDecomposition
import com.quanetia.zenvito.shared.model.HanziDecompositionIndex
import com.quanetia.zenvito.shared.model.HanziIndex
import com.quanetia.zenvito.shared.model.TCUser
import com.quanetia.zenvito.shared.model.TCVersionedAssets
import com.quanetia.zenvito.shared.model.fromString
import com.quanetia.zenvito.shared.utils.TCDownloadTask
import com.quanetia.zenvito.shared.utils.TCFileUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xeustechnologies.jtar.TarEntry
import org.xeustechnologies.jtar.TarOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class ServerAndAssetsTest {

    /** Records what a download reports. */
    class Recorder : TCDownloadTask.Listener {
        val progress = ArrayList<Int>()
        var result: String? = null
        var failure: Int? = null
        override fun onDownloadProgress(progress: Int) { this.progress.add(progress) }
        override fun onDownloadFinished(outputPathOrResult: String?) { result = outputPathOrResult }
        /**
         * The failure reason is recorded and no platform context is returned.
         */
        override fun onDownloadFailed(reason: Int): TCPlatformContext? { failure = reason; return null }
    }

    @Before
    fun startServer() = TestServer.use()

    private fun download(path: String, outPath: String? = null, user: TCUser? = null, configure: (TCDownloadTask) -> Unit = {}): Recorder {
        val recorder = Recorder()
        // With no outPath, the result is the response body; with one, the result is the file path,
        // as the first test asserts.
        val task = if (outPath == null) TCDownloadTask(context(), TCDownloadTask.serverAddress + path, "GET", 10, user, recorder)
                   else TCDownloadTask(context(), TCDownloadTask.serverAddress + path, "GET", outPath, 10, user, recorder)
        // Parameters are added here, before the task is started.
        configure(task)
        task.executeInParallel()
        waitFor("download") { recorder.result != null || recorder.failure != null }
        return recorder
    }

    @Test
    fun downloadsToAStringAndToAFileWithProgress() {
        val counts = download("/v1/discussions/counts.php") { it.addParameter("ids", "100,999") }
        assertEquals("100\t12\n999\t0\n", counts.result)
        // Progress ends at 100 for a string download as well as for a file download.
        assertEquals(100, counts.progress.last())

        val file = File(context().androidContext.cacheDir, "audio.mp3")
        val audio = download("/v1/audio/get.php", file.path) { it.addParameter("id", "101") }
        assertEquals(file.path, audio.result)
        assertEquals(File("stubs/syncserver-data/audio/101.mp3").length(), file.length())
        assertEquals(100, audio.progress.last())
    }

    @Test
    fun wrongPasswordAndUnreachableServerGiveTheirReasons() {
        val user = TCUser.getShared(context())
        user.username = "mei"
        user.password = "wrong"
        // The wrong password yields the authentication reason, and the correct one below returns
        // the tab-separated account details.
        assertEquals(TCDownloadTask.REASON_AUTHENTICATION_FAILURE, download("/v1/account/details.php", user = user).failure)
        user.password = "secret"
        assertEquals("verifiedKind\t0\nlifetime\t0\nunlimitedLists\t0\n", download("/v1/account/details.php", user = user).result)

        // The helper prefixes this address to every path, so the next download goes to port 1 on
        // the loopback address, where the connection is expected to fail.
        TCDownloadTask.serverAddress = "http://127.0.0.1:1"
        assertEquals(TCDownloadTask.REASON_NETWORK_PROBLEM, download("/v1/discussions/counts.php").failure)
    }

    @Test
    fun versionedAssetsAreInstalledFromTheServerAndSearched() {
        TCVersionedAssets.prepare(context(), listOf(HanziIndex.shared, HanziDecompositionIndex.shared))
        // runCatching treats an exception from an index that is still being prepared as not ready
        // yet.
        waitFor("assets") { runCatching { HanziIndex.shared.searchHanzi("好", 0) != null && HanziDecompositionIndex.shared.decomposition("好", 10, 0) != null }.getOrDefault(false) }

        val hao = HanziIndex.shared.searchHanzi("好", 0)!!
        assertEquals(listOf("hǎo", "hào"), hao.getDefinitions(0).map { it.pinyin })
        assertEquals(6, hao.strokes.size)
        for (character in listOf("丨", "亍", "貓", "龍")) {
            // The expected presence is computed per character: 亍 and 貓 are found, while 丨 and 龍
            // are not.
            assertEquals(character != "丨" && character != "龍", HanziIndex.shared.searchHanzi(character, 0) != null)
        }

        val decomposition = HanziDecompositionIndex.shared.decomposition("好", 10, 0)!!
        assertEquals(HanziDecomposition.Layout.DOUBLE_HORIZONTAL, decomposition.layout)
        assertEquals(listOf("女", "子"), decomposition.parts)
        assertEquals(listOf(101, 102, 103, 104, 100), decomposition.wordIDs)
        assertEquals("hao-writing", decomposition.youTubeID)
        assertEquals(listOf("囗", "玉"), HanziDecompositionIndex.shared.decomposition("國", 20, 0)!!.parts)
        // 國 has a decomposition but 国 gives null.
        assertNull(HanziDecompositionIndex.shared.decomposition("国", 20, 0))
    }

    @Test
    fun archiveEntriesOutsideTheTargetFolderAreRefused() {
        val archive = ByteArrayOutputStream()
        val source = File(context().androidContext.cacheDir, "source.txt").apply { writeText("hi") }
        TarOutputStream(GZIPOutputStream(archive)).use { tar ->
            tar.putNextEntry(TarEntry(source, "../outside.txt"))
            tar.write("hi".toByteArray())
        }
        val target = File(context().androidContext.filesDir, "target")
        target.mkdirs()
        try {
            TCFileUtils.inflateCompressedTarStream(ByteArrayInputStream(archive.toByteArray()), target.path)
            // fail throws an AssertionError, which is not an IOException, so the catch below
            // cannot swallow it.
            fail("entry outside the folder was written")
        } catch (expected: IOException) {
        }
        // Besides the exception, nothing may have been written next to the target folder.
        assertFalse(File(target.parentFile, "outside.txt").exists())
    }

    @Test
    fun decompositionLinesNeedTheLanguagesYouTubeColumn() {
        val line = "好\t\$,\t1\t82\t女\t\u5405\t女 子\t6\thao-writing"
        assertEquals("hao-writing", HanziDecomposition.fromString(line, 0)!!.youTubeID)
        // The same line gives null for language 1, so a line must carry the YouTube column for the
        // language asked.
        assertNull(HanziDecomposition.fromString(line, 1))
        // Lines with an empty third field and an empty YouTube column still parse; the assertions
        // below fix the values those give.
        val triple = HanziDecomposition.fromString("弼\t\$,\t\t1\t弓\t\u5F3C\t弓 百\t12\t", 0)!!
        assertEquals(listOf("弓", "百", "弓"), triple.parts)
        assertEquals(999, triple.hskLevel)
        assertNull(triple.youTubeID)
        assertTrue(triple.wordIDs.isNotEmpty())
    }
}
