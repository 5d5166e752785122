/*
 * Applies the training modes picked in a mode-chooser dialog to a card shown by the detail
 * fragment. It either saves the card at once or asks for confirmation first. Its fragment, card
 * and card store are public so that ContentDetailSleepConfirmListener can finish the update.
 */
package com.quanetia.zenvito.library.controller

import com.quanetia.zenvito.library.R
import com.quanetia.zenvito.platform.TCPlatformDialogs
import com.quanetia.zenvito.shared.model.TCCard
import com.quanetia.zenvito.shared.model.TCCardStore
import com.quanetia.zenvito.shared.model.TCUser
import com.quanetia.zenvito.shared.utils.TCCardTrainingUtils

class ContentDetailChooseModesListener(val fragment: ContentDetailFragment, val content: TCCard, val user: TCUser, val cardStore: TCCardStore) : TCPlatformDialogs.OnChooseModesListener {

	override fun onChooseModes(chosenModes: IntArray) {

		// Update the card and go.
		this.content.trainingModeSet = TCCardTrainingUtils.setWithModes(*chosenModes).toByte()
		val startMode = TCCardTrainingUtils.nextActiveTrainingMode(this.content, -1, this.user.learningCondition)
		// A result of -1 means no starting mode was found. The new mode set then stays on the card
		// in memory, unsaved until the confirm dialog is answered.
		if (startMode != -1) {
			this.cardStore.updateCard(this.fragment.activityContext, this.content, true)
			this.fragment.viewModel.reloadContent()
		} else {
			TCPlatformDialogs.confirm(this.fragment.activityContext, R.string.confirm_card_will_sleep, ContentDetailSleepConfirmListener(this)).show()
		}
	}

	override fun onChooseLearnOrDelete() {

		this.fragment.learnOrDelete()
	}
}
