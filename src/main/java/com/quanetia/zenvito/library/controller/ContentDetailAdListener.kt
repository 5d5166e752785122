package com.quanetia.zenvito.library.controller

import android.view.View
import android.widget.LinearLayout
import com.google.android.gms.ads.AdListener
import com.quanetia.zenvito.library.R

class ContentDetailAdListener(private val observer: ContentDetailContentObserver) : AdListener() {

	override fun onAdFailedToLoad(errorCode: Int) {

		// Only hides the banner container and logs the failure while the fragment's view exists and
		// has one.
		if (observer.fragment.view?.findViewById<LinearLayout>(R.id.adBannerLayout) != null) {
			observer.fragment.requireView().findViewById<LinearLayout>(R.id.adBannerLayout).apply {
				visibility = View.GONE
				observer.fragment.firebaseAnalytics.logEvent("detail_ad_failed", null)
			}
		}
	}
}
