/*
 * Smoothly scrolls the detail scroll view so the segmented group sits 8dp below the visible top,
 * converting the margin to pixels with the display metrics. It does nothing once the fragment has
 * no activity.
 */
package com.quanetia.zenvito.library.controller

import android.util.TypedValue
import com.quanetia.zenvito.library.R
import com.quanetia.zenvito.library.view.TCScrollView
import info.hoang8f.android.segmented.SegmentedGroup

class ContentDetailScrollRunnable(private val group: SegmentedGroup, private val fragment: ContentDetailFragment) : Runnable {

	override fun run() {

		if (this.fragment.activity != null) {
			this.fragment.requireView().findViewById<TCScrollView>(R.id.detailScrollView).smoothScrollTo(
				0,
				this.group.top - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, this.fragment.resources.displayMetrics).toInt())
		}
	}
}
