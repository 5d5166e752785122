package com.quanetia.zenvito.shared.model

import android.preference.PreferenceManager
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
            val folder = File(context.androidContext.filesDir, "assets/" + asset.pathToAsset.substringBefore('.'))
            val path = folder.path + File.separator
            val versionKey = "asset-version-" + asset.pathToAsset
            if (asset.finalPathDeterminedOrChanged(context, path) && prefs.getString(versionKey, null) == asset.latestVersion) {
                continue
            }
            if (TCPlatformFileUtils.freeInternalSpace() < asset.approximateFinalSize) {
                TCPlatformLog.w(LOG_TAG, "<< NO SPACE FOR ${asset.pathToAsset} >>")
                continue
            }
            val download = File(context.androidContext.cacheDir, asset.pathToAsset)
            TCDownloadTask(context, TCDownloadTask.serverAddress + "/v1/assets/" + asset.pathToAsset, "GET", download.path, 120, null,
                object : TCDownloadTask.Listener {
                    override fun onDownloadProgress(progress: Int) {}

                    override fun onDownloadFinished(outputPathOrResult: String?) {
                        try {
                            folder.mkdirs()
                            FileInputStream(download).use { TCFileUtils.inflateCompressedTarStream(it, path) }
                            prefs.edit().putString(versionKey, asset.latestVersion).apply()
                            asset.finalPathDeterminedOrChanged(context, path)
                        } catch (e: Exception) {
                            TCPlatformLog.e(LOG_TAG, "<< ${asset.pathToAsset} NOT INFLATED: ${e.message} >>")
                        } finally {
                            download.delete()
                        }
                    }

                    override fun onDownloadFailed(reason: Int): TCPlatformContext? = null
                }).executeInParallel()
        }
    }
}
