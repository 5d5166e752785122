/*
 * Shows a swipeable pager with one detail fragment per word ID, starting on the requested word,
 * below a line with the discussion count of the word on screen. The word ID and the related IDs
 * come in as intent extras. A page change writes the current ID into the view model and asks it to
 * reload the counts. A change to either of the view model's two live values redraws the count
 * line.
 */
package com.quanetia.zenvito.library.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.quanetia.zenvito.library.R
import com.quanetia.zenvito.library.view.ZoomOutPageTransformer
import com.quanetia.zenvito.library.viewmodel.ContentDetailPagerViewModel
import com.quanetia.zenvito.platform.TCPlatformContext
import com.quanetia.zenvito.shared.model.HanziDecompositionIndex
import com.quanetia.zenvito.shared.model.HanziIndex
import com.quanetia.zenvito.shared.model.TCVersionedAssets

/**
 * Pages through the detail of a word and its related words, one ContentDetailFragment each, and
 * shows the current word's discussion count.
 */
class ContentDetailPagerActivity : FragmentActivity(), TCPlatformContext {

    companion object {
        const val EXTRA_WORD_ID = "word-id"
        const val EXTRA_RELATED_WORD_IDS = "related-word-ids"

        @JvmStatic
        fun startDetailsActivity(activity: Activity, wordID: Int, relatedWordIDs: IntArray, extras: Bundle?) {
            val intent = Intent(activity, ContentDetailPagerActivity::class.java)
                    .putExtra(EXTRA_WORD_ID, wordID)
                    .putExtra(EXTRA_RELATED_WORD_IDS, relatedWordIDs)
            extras?.let { intent.putExtras(it) }
            activity.startActivity(intent)
        }
    }

    private val viewModel: ContentDetailPagerViewModel by lazy {
        ViewModelProviders.of(this).get(ContentDetailPagerViewModel::class.java)
    }

    private lateinit var pager: ViewPager
    private lateinit var discussionsTextView: TextView

    override fun getAndroidContext(): Context = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The character and decomposition indexes are prepared before any detail fragment is
        // created.
        TCVersionedAssets.prepare(this, listOf(HanziIndex.shared, HanziDecompositionIndex.shared))

        val wordID = intent.getIntExtra(EXTRA_WORD_ID, 0)
        val given = intent.getIntArrayExtra(EXTRA_RELATED_WORD_IDS) ?: intArrayOf()
        // The requested word is always in the list. With wordID 7 and related IDs 3 and 5 the
        // pages are 7, 3, 5. Related IDs 3, 7, 5 are kept as they are, and the pager opens on the
        // second page.
        val relatedWordIDs = if (given.contains(wordID)) given else intArrayOf(wordID) + given

        discussionsTextView = TextView(this).apply { setPadding(16, 8, 16, 8) }
        // The adapter places its fragments by the container's ID, so the pager must have one.
        pager = ViewPager(this).apply { id = R.id.detailPager }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(discussionsTextView)
            addView(pager, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })

        // With this behaviour only the page on screen is resumed; pages beside it stay created but
        // paused.
        pager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = relatedWordIDs.size

            override fun getItem(position: Int): Fragment = ContentDetailFragment().apply {
                arguments = Bundle().apply { putInt(ContentDetailFragment.EXTRA_WORD_ID, relatedWordIDs[position]) }
            }
        }
        pager.setPageTransformer(false, ZoomOutPageTransformer())
        // This is set before the listener is added, so the first page never passes through
        // onPageSelected; the view model's wordID is set directly below instead.
        pager.currentItem = relatedWordIDs.indexOf(wordID)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                viewModel.wordID.value = relatedWordIDs[position]
                viewModel.reloadDiscussionCount()
            }
        })

        viewModel.wordID.observe(this, Observer { showDiscussionCount() })
        viewModel.discussionCounts.observe(this, Observer { showDiscussionCount() })
        viewModel.wordID.value = wordID
        viewModel.relatedWordIDs = relatedWordIDs
    }

    private fun showDiscussionCount() {
        // A missing word, missing counts or no entry for the word each give -1, which clears the
        // text instead of showing a count.
        val count = viewModel.wordID.value?.let { viewModel.discussionCounts.value?.get(it, -1) } ?: -1
        discussionsTextView.text = if (count >= 0) getString(R.string.discussions_format, count) else ""
    }
}
