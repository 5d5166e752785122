/*
 * Refreshes the content detail screen each time the observed content changes. It passes the
 * content to the primary detail layout, rebuilds or hides the banner ad, and switches between the
 * card settings section and the learn-this section. Every lookup goes through
 * fragment.requireView(), so onChanged must run only while the fragment has a view. The fragment
 * is public so that ContentDetailAdListener can reach it and hide the banner when a load fails.
 * Card details come from TCCardStore, TCCardTrainingUtils and TCL10NUtils, using the view model's
 * platform context and the user's learning condition.
 */
package com.quanetia.zenvito.library.controller

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.quanetia.zenvito.library.R
import com.quanetia.zenvito.library.view.TCAbstractContentDetailLayout
import com.quanetia.zenvito.library.viewmodel.ContentDetailViewModel
import com.quanetia.zenvito.shared.model.TCAbstractContent
import com.quanetia.zenvito.shared.model.TCCard
import com.quanetia.zenvito.shared.model.TCCardStore
import com.quanetia.zenvito.shared.model.TCUser
import com.quanetia.zenvito.shared.utils.TCCardTrainingUtils
import com.quanetia.zenvito.shared.utils.TCL10NUtils

class ContentDetailContentObserver(val fragment: ContentDetailFragment, private val user: TCUser) : Observer<TCAbstractContent> {

	override fun onChanged(content: TCAbstractContent?) {

		this.fragment.requireView().findViewById<TCAbstractContentDetailLayout>(R.id.primaryContentDetailLayout).setPlatformContext(this.fragment.viewModel.platformContext)
		this.fragment.requireView().findViewById<TCAbstractContentDetailLayout>(R.id.primaryContentDetailLayout).setContent(content, this.user.chineseForm)

		// Show a banner ad only when the user's ad consent and verification kind allow it.
		if (this.user.adConsentType != 0) {
			if (this.user.verifiedKind == 1) {
				this.fragment.requireView().findViewById<LinearLayout>(R.id.adBannerLayout).apply {
					visibility = View.GONE
				}
			} else {
				// A fresh AdView is built on every change and added at index 0, in place of the
				// previous one, which is destroyed.
				val adView = AdView(this.fragment.activity!!)
				// The listener is given this observer so it can reach the fragment and hide the
				// banner container if the request fails.
				adView.adListener = ContentDetailAdListener(this)
				// The COMBINED tab gets the taller LARGE_BANNER size, and every other tab gets the
				// standard BANNER.
				if (this@ContentDetailContentObserver.fragment.viewModel.tab == ContentDetailViewModel.Tab.COMBINED) {
					adView.adSize = AdSize.LARGE_BANNER
				} else {
					adView.adSize = AdSize.BANNER
				}
				adView.adUnitId = this.fragment.getString(R.string.admob_detail_banner_id)
				// The safe cast leaves the container untouched when its first child is not an
				// AdView.
				this.fragment.requireView().findViewById<LinearLayout>(R.id.adBannerLayout).apply { (getChildAt(0) as? AdView)?.let { it.destroy(); removeView(it) } }
				this.fragment.requireView().findViewById<LinearLayout>(R.id.adBannerLayout).addView(adView, 0)
				val extras = Bundle()
				// A consent type of 2 adds the AdMob "npa" extra set to "1", which requests
				// non-personalized ads. Other non-zero consent types send an empty extras bundle.
				if (this.user.adConsentType == 2) {
					extras.putString("npa", "1")
				}
				adView.loadAd(
					AdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
						.build())
			}
		} else {
			this.fragment.requireView().findViewById<LinearLayout>(R.id.adBannerLayout).apply {
				visibility = View.GONE
			}
		}

		// If we're looking at a card then show the options to change practicing etc.
		if (content is TCCard) {
			this.fragment.requireView().findViewById<LinearLayout>(R.id.cardSettingsLayout).visibility = View.VISIBLE
			this.fragment.requireView().findViewById<LinearLayout>(R.id.learnThisLayout).visibility = View.GONE
			// Only the size of the returned group list is used, formatted by listsString as the
			// lists button label.
			val lists = TCCardStore.getShared(this.fragment.viewModel.platformContext).getGroupsContainingContent(this.fragment.viewModel.platformContext, content, false)
			this.fragment.requireView().findViewById<Button>(R.id.listsButton).text = TCL10NUtils.listsString(this.fragment.viewModel.platformContext, lists.size, false)
			// The progress fraction is scaled to a percentage and truncated, so 0.456 gives 45.6
			// and then 45.
			this.fragment.requireView().findViewById<ProgressBar>(R.id.cardProgressBar).progress = (TCCardTrainingUtils.progressTowardsPassesInAllModes(content, this.user.learningCondition) * 100.0f).toInt()

			// Show the enabled training modes etc.
			val modes = TCCardTrainingUtils.modesInSet(content.trainingModeSet.toInt(), false)
			val status = TCL10NUtils.nameOfCardStatus(this.fragment.viewModel.platformContext, content.status)
			val none = this.fragment.getString(R.string.passed_none)
			val modeText = TCL10NUtils.getCommaSeparatedNamesForModes(this.fragment.viewModel.platformContext, modes, none, true)
			// isSleeping is true only for status 19, and such a card hides the training settings
			// button.
			val isSleeping = content.status.toInt() == 19
			// Comparing against the same none string that was passed in as the fallback hides the
			// progress bar and the modes text whenever the mode names came out as that
			// placeholder.
			this.fragment.requireView().findViewById<ProgressBar>(R.id.cardProgressBar).showIf(modeText != none)
			this.fragment.requireView().findViewById<TextView>(R.id.detailModesTextView).showIf(modeText != none)
			this.fragment.requireView().findViewById<Button>(R.id.trainingSettingsButton).showIf(isSleeping == false)

			// Update the displayed text.
			this.fragment.requireView().findViewById<TextView>(R.id.detailCardTextView).text = this.fragment.getString(R.string.card) + " — " + status
			this.fragment.requireView().findViewById<TextView>(R.id.detailModesTextView).text = modeText
			this.fragment.requireView().findViewById<LinearLayout>(R.id.detailNotesLayout).visibility = View.VISIBLE

		} else {
			this.fragment.requireView().findViewById<LinearLayout>(R.id.cardSettingsLayout).visibility = View.GONE
			this.fragment.requireView().findViewById<LinearLayout>(R.id.learnThisLayout).visibility = View.VISIBLE
			// Non-card content shows the learn button instead, with a label that depends on
			// user.verified.
			this.fragment.requireView().findViewById<Button>(R.id.learnThisButton).text = this.fragment.getString(if (this.user.verified) R.string.add_to_cards else R.string.detail_create_flash_card)
			this.fragment.requireView().findViewById<LinearLayout>(R.id.detailNotesLayout).visibility = View.GONE
		}
	}
}
