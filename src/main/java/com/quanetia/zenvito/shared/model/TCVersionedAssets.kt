/*
 * prepare goes through the assets in order. It either skips an asset or starts a download, and the
 * download's completion starts an InflateTask. Downloads run in parallel, and prepare returns
 * before any of them finishes. The version is written to the default shared preferences only after
 * a successful inflation, so a failed download or inflation leaves the asset to be retried on the
 * next prepare.
 */
package com.quanetia.zenvito.shared.model

import android.preference.PreferenceManager
import com.quanetia.zenvito.platform.TCPlatformAsyncTask
import com.quanetia.zenvito.platform.TCPlatformContext
import com.quanetia.zenvito.platform.TCPlatformFileUtils
import com.quanetia.zenvito.platform.TCPlatformLog
import com.quanetia.zenvito.shared.utils.TCDownloadTask
import com.quanetia.zenvito.shared.utils.TCFileUtils
import java.io.File
import java.io.FileInputStream

/**
 * Installs the versioned assets: each is handed its folder; one whose files are absent, or whose
 * installed version is not its latest, is downloaded from the sync server, inflated into that
 * folder and handed the folder again.
 */
object TCVersionedAssets {

    private const val LOG_TAG = "TCVersionedAssets"

    @JvmStatic
    fun prepare(context: TCPlatformContext, assets: List<TCVersionedAsset>) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context.androidContext)
        for (asset in assets) {
            // The folder name is the asset path up to its first dot, so "words.tar.gz" installs
            // into files/assets/words.
            val folder = File(context.androidContext.filesDir, "assets/" + asset.pathToAsset.substringBefore('.'))
            val path = folder.path + File.separator
            val versionKey = "asset-version-" + asset.pathToAsset
            // The asset is handed its folder before the version is compared, on every call. Both
            // checks must pass for the asset to be skipped.
            if (asset.finalPathDeterminedOrChanged(context, path) && prefs.getString(versionKey, null) == asset.latestVersion) {
                continue
            }
            // An asset that would not fit in free internal space is skipped with a warning instead
            // of being downloaded.
            if (TCPlatformFileUtils.freeInternalSpace() < asset.approximateFinalSize) {
                TCPlatformLog.w(LOG_TAG, "<< NO SPACE FOR ${asset.pathToAsset} >>")
                continue
            }
            // The archive is saved in the cache folder under the asset path, and InflateTask
            // deletes it whether inflation succeeds or not.
            val download = File(context.androidContext.cacheDir, asset.pathToAsset)
            TCDownloadTask(context, TCDownloadTask.serverAddress + "/v1/assets/" + asset.pathToAsset, "GET", download.path, 120, null,
                object : TCDownloadTask.Listener {
                    override fun onDownloadProgress(progress: Int) {}

                    override fun onDownloadFinished(outputPathOrResult: String?) {
                        InflateTask(download, path) {
                            prefs.edit().putString(versionKey, asset.latestVersion).apply()
                            asset.finalPathDeterminedOrChanged(context, path)
                        }.executeInParallel()
                    }

                    // Nothing is recorded on failure, so the stored version stays as it was.
                    override fun onDownloadFailed(reason: Int): TCPlatformContext? = null
                }).executeInParallel()
        }
    }

    /** Inflates the downloaded archive into the folder off the main thread, then deletes it. */
    private class InflateTask(private val download: File, private val path: String, private val onInflated: () -> Unit) :
            TCPlatformAsyncTask<Void, Void, Boolean>() {

        override fun doInBackground(vararg unused: Void?): Boolean {
            try {
                File(path).mkdirs()
                FileInputStream(download).use { TCFileUtils.inflateCompressedTarStream(it, path) }
                return true
            } catch (e: Exception) {
                TCPlatformLog.e(LOG_TAG, "<< ${download.name} NOT INFLATED: ${e.message} >>")
                return false
            } finally {
                download.delete()
            }
        }

        override fun onPostExecute(inflated: Boolean) {
            // The version is saved and the folder handed over again only when inflation succeeded.
            if (inflated) onInflated()
        }
    }
}
