package com.quanetia.shared.appgallery

import android.app.Activity
import android.content.Intent
import android.net.Uri

/**
 * The gallery of the maker's other apps; openStore shows one app's page in the app store.
 */
class TCAppGalleryActivity : Activity() {

    companion object {
        @JvmStatic
        fun openStore(activity: Activity?, packageName: String, campaign: Int) {
            activity?.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName&referrer=utm_campaign%3D$campaign")))
        }
    }
}
