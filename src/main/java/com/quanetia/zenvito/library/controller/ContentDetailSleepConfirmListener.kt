/*
 * Answers the dialog shown when the chosen modes leave a card with no active training mode. Yes
 * marks the card learned, saves it and reloads the detail content, while no passes the unsaved
 * card to refreshCard.
 */
package com.quanetia.zenvito.library.controller

import com.quanetia.zenvito.platform.TCPlatformDialogs
import com.quanetia.zenvito.shared.utils.TCCardTrainingUtils

class ContentDetailSleepConfirmListener(private val chooseModes: ContentDetailChooseModesListener) : TCPlatformDialogs.OnYesNoListener {

	override fun onYes() {
		TCCardTrainingUtils.cardLearned(this.chooseModes.content, false)
		this.chooseModes.cardStore.updateCard(this.chooseModes.fragment.activityContext, this.chooseModes.content, true)
		this.chooseModes.fragment.viewModel.reloadContent()
	}

	override fun onNo() {
		this.chooseModes.cardStore.refreshCard(this.chooseModes.content)
	}
}
