/*
 * Dismisses the quiz promo on the content detail screen when it is clicked. It stores the user's
 * choice through setHideQuizPromo, logs an analytics event and hides the promo view.
 */
package com.quanetia.zenvito.library.controller

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.quanetia.zenvito.shared.model.TCUser

class ContentDetailQuizPromoListener(private val quizPromo: View, private val fragment: ContentDetailFragment, private val user: TCUser, private val inflater: LayoutInflater, private val container: ViewGroup): View.OnClickListener {

	override fun onClick(v: View?) {
		this.user.setHideQuizPromo(true, true)
		this.fragment.firebaseAnalytics.logEvent("detail_dismissquizpromo", null)
		this.quizPromo.visibility = View.GONE
	}
}
