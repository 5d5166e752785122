package com.quanetia.zenvito.shared.model

import com.quanetia.zenvito.platform.TCPlatformContext

/**
 * A data file served by the sync server as a compressed tar at pathToAsset. Once installed, the
 * asset is handed its folder (ending with a separator) and answers whether its files are there.
 */
interface TCVersionedAsset {
    val pathToAsset: String
    val latestVersion: String
    val approximateFinalSize: Long
    fun finalPathDeterminedOrChanged(context: TCPlatformContext?, path: String?): Boolean
}
