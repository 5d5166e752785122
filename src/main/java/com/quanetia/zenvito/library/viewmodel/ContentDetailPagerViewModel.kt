/*
 * Holds the current word ID and the discussion counts for a pager of related words. Assigning
 * relatedWordIDs downloads the counts for all of them into one SparseIntArray.
 * reloadDiscussionCount later refreshes only the current word's entry inside that same array. An
 * aborted download leaves the previous counts in place.
 */
package com.quanetia.zenvito.library.viewmodel

import android.app.Application
import android.util.SparseIntArray
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.quanetia.zenvito.platform.TCPlatformContext
import com.quanetia.zenvito.shared.utils.TCContentBridge

class ContentDetailPagerViewModel(application: Application) : AndroidViewModel(application) {

    val platformContext = TCPlatformContext.Implementation.platformContextFromContext(application.applicationContext)
        ?: throw NullPointerException()

    val wordID: MutableLiveData<Int> = MutableLiveData()

    var relatedWordIDs = intArrayOf()
        set(value) {
            field = value
            reloadDiscussionCounts()
        }
    val discussionCounts: MutableLiveData<SparseIntArray> = MutableLiveData()

    private fun reloadDiscussionCounts() {
        TCContentBridge.downloadDiscussionCounts(platformContext, relatedWordIDs, object : TCContentBridge.DiscussionCountsListener {
            override fun onDiscussionCountsDetermined(discussionsCounts: SparseIntArray?) {
                // Replaces the whole map. LiveData.setValue must run on the main thread, so the
                // listener has to be called there.
                discussionCounts.value = discussionsCounts
            }

            override fun onAborted(reason: Int) {}
        })
    }

    fun reloadDiscussionCount() {
        // There is no array to merge into until a first full download has arrived, so this case
        // falls back to loading every related ID.
        if (discussionCounts.value == null) reloadDiscussionCounts()
        else {
            val id = wordID.value ?: return
            TCContentBridge.downloadDiscussionCounts(platformContext, intArrayOf(id), object : TCContentBridge.DiscussionCountsListener {
                override fun onDiscussionCountsDetermined(discussionsCounts: SparseIntArray?) {
                    val count = discussionsCounts?.takeIf { it.indexOfKey(id) >= 0 }?.get(id) ?: return
                    discussionCounts.value?.apply {
                        put(id, count)
                        // Reassigns the same mutated instance so that observers are notified of
                        // the changed entry.
                        discussionCounts.value = this
                    }
                }

                override fun onAborted(reason: Int) {}
            })
        }
    }

    var adConsentRequested: Boolean = false
}
