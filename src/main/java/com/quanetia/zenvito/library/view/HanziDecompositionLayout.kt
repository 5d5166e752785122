/*
 * Shows a Hanzi character's stroke animation, romanisation, optional video button, dictionary
 * entries and component parts, all rebuilt from a view model whenever one is assigned. Entries
 * past MAX_ENTRIES_TO_SHOW are added but hidden, and a style 3 "n more" row reveals them when
 * clicked. Clicks on other entries and on parts go to the listener with the word IDs of their
 * sibling rows. The play, search and video buttons also report through the listener or the
 * animation view.
 */
package com.quanetia.zenvito.library.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quanetia.zenvito.library.R
import com.quanetia.zenvito.library.controller.showIf
import com.quanetia.zenvito.library.viewmodel.ContentDetailViewModel
import com.quanetia.zenvito.platform.TCPlatformContext
import com.quanetia.zenvito.shared.model.TCDictionaryEntry
import com.quanetia.zenvito.shared.model.TCHanziResult
import com.quanetia.zenvito.shared.model.TCUser

class HanziDecompositionLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), View.OnClickListener {

  companion object {
    /**
     * Caps the visible entries across primary and other entries combined. With 2 and five entries,
     * three are hidden and the extra row reads "3 more".
     */
    var MAX_ENTRIES_TO_SHOW = 2
      private set
  }

  interface OnDetailClickListener {
    fun onRequestYouTubeVideo(youTubeId: String)
    fun onRequestDetailsFrom(detailLayout: TCAbstractContentDetailLayout, relatedWordIDs: IntArray)
    fun onRequestSearch(query: String)
  }

  var viewModel: ContentDetailViewModel.HanziViewModel? = null
    set(value) {
      field = value
      // Each assignment rebuilds every subview. Assigning null leaves the current views as they
      // are, because updateViews does nothing without a model.
      updateViews()
    }

  var listener: OnDetailClickListener? = null

  init {
    // Attaching to this view makes the inflated children findable through this view's findViewById
    // calls below.
    LayoutInflater.from(context).inflate(R.layout.hanzi_decomposition, this, true)

    orientation = LinearLayout.VERTICAL
  }

  // Event handlers

  override fun onClick(view: View) {
    if (view is TCAbstractContentDetailLayout) {
      // Style 3 is the "n more" row
      if (view.style == 3) {
        // Show hidden DetailStyle Entries (assuming ShowAll click)
        val characterLayout = findViewById(R.id.hanziCharacterLayout) as LinearLayout
        // mapNotNull keeps only detail rows, so any other child in the container is skipped.
        val extraEntryViews = (0..characterLayout.childCount).mapNotNull { characterLayout.getChildAt(it) as? TCAbstractContentDetailLayout }

        for (detailLayout in extraEntryViews) {
          // Reveals every entry and hides the "n more" row itself, since that row is the only one
          // with style 3.
          detailLayout.showIf(detailLayout.style != 3)
        }

      } else {
        // Siblings are the rows sharing the clicked row's parent. Entry clicks therefore list
        // entry IDs and part clicks list part IDs, with hidden entries included.
        val siblings = (view.parent as? ViewGroup)?.let { group ->
          (0..group.childCount).mapNotNull { group.getChildAt(it) as? TCAbstractContentDetailLayout }
        } ?: listOf()
        listener?.onRequestDetailsFrom(view, siblings.map { it.content.wordID }.toIntArray())
      }
    }
  }

  // View updates

  private fun updateViews() {
    // Without a model the method returns at once. User settings are read again on every rebuild.
    viewModel?.let { viewModel ->
      val platformContext = TCPlatformContext.Implementation.platformContextFromContext(context)
      val character = viewModel.character
      val hanziResult = viewModel.hanziResult
      val animationSpeed = TCUser.getShared(platformContext).getAnimationSpeed()
      val chineseForm = TCUser.getShared(platformContext).getChineseForm()

      // Without a lookup result, the animation is built from the bare character.
      val animation = hanziResult?.let { TCHanziAnimation(context, it, 0) } ?: TCHanziAnimation(context, TCHanziResult(character), 0)
      val animationView = TCHanziView(context, animation, animationSpeed).apply {
        setOnClickListener { startAnimating() }
      }

      // Subviews
      findViewById<ImageButton>(R.id.hanziPlayButton).setOnClickListener {
        animationView.startAnimating()
      }
      findViewById<ImageButton>(R.id.hanziSearchButton).setOnClickListener { listener?.onRequestSearch(viewModel.character) }

      // The previous model's animation, entries and parts go first.
      findViewById<FrameLayout>(R.id.hanziViewParent).removeAllViews()
      (findViewById(R.id.hanziCharacterLayout) as LinearLayout).removeAllViews()
      (findViewById(R.id.hanziPartsLayout) as LinearLayout).removeAllViews()
      findViewById<FrameLayout>(R.id.hanziViewParent).addView(animationView)

      // Romanisation
      (findViewById(R.id.hanziRomanisationTextView) as TextView).text = viewModel.romanisation

      // Video
      viewModel.decomposition?.youTubeID?.let { youTubeID ->
        findViewById<Button>(R.id.hanziYouTubeButton).visibility = View.VISIBLE
        findViewById<Button>(R.id.hanziYouTubeButton).setOnClickListener {
          listener?.onRequestYouTubeVideo(youTubeID)
        }
      } ?: run {
        // Runs when there is no decomposition or it has no video ID.
        findViewById<Button>(R.id.hanziYouTubeButton).visibility = View.GONE
      }

      // Actual character info
      val primaryEntries = viewModel.primaryEntries

      // One counter is shared by both loops, so the cap covers the combined list. With 1 primary
      // and 3 other entries, the primary and the first other entry show, two are hidden, and the
      // count ends at 4.
      var entriesAdded = 0

      for (entry in primaryEntries) {
        // Primary entries use style 6 and other entries style 7. onClick only singles out style 3.
        val viewToAdd = TCAbstractContentDetailLayout(platformContext, entry, 6, chineseForm)
        viewToAdd.setDrawAccessory(true)
        viewToAdd.setOnClickListener(this)
        // The post-increment compares before counting, so positions 0 and 1 show when the cap is
        // 2.
        viewToAdd.showIf(entriesAdded++ < MAX_ENTRIES_TO_SHOW)

        (findViewById(R.id.hanziCharacterLayout) as LinearLayout).addView(viewToAdd)
      }

      val otherEntries = viewModel.otherEntries

      for (entry in otherEntries) {
        val viewToAdd = TCAbstractContentDetailLayout(platformContext, entry, 7, chineseForm)
        viewToAdd.setDrawAccessory(true)
        viewToAdd.setOnClickListener(this)
        viewToAdd.showIf(entriesAdded++ < MAX_ENTRIES_TO_SHOW)

        (findViewById(R.id.hanziCharacterLayout) as LinearLayout).addView(viewToAdd)
      }

      // With 4 entries added, extraCount is 2 and the row shows the common_n_more text formatted
      // with 2.
      if (entriesAdded > MAX_ENTRIES_TO_SHOW) {
        val extraCount = entriesAdded - MAX_ENTRIES_TO_SHOW
        val extraEntry = TCDictionaryEntry(null, context.getString(R.string.common_n_more, extraCount), null)
        val viewToAdd = TCAbstractContentDetailLayout(platformContext, extraEntry, 3, chineseForm).apply {
          setOnClickListener(this@HanziDecompositionLayout)
        }
        (findViewById(R.id.hanziCharacterLayout) as LinearLayout).addView(viewToAdd)
      }

      // Decomposition info
      viewModel.decomposition?.layout?.name?.toLowerCase()?.let { layoutName ->
        val imageView = findViewById(R.id.hanziLayoutImage) as ImageView
        // The layout name, lowercased, has to match a drawable resource name for an image to be
        // found.
        imageView.setImageResource(context.resources.getIdentifier(layoutName, "drawable", context.packageName))
        imageView.visibility = View.VISIBLE
      } ?: run {
        (findViewById(R.id.hanziLayoutImage) as ImageView).visibility = View.GONE
      }

      // Parts
      val userLanguage = context.getString(R.string.language_offset).toInt()
      // A null parts list adds no part rows.
      viewModel.parts?.forEachIndexed { index, hanziPart ->
        val firstDefinition = hanziPart.getDefinitions(userLanguage).firstOrNull()

        // A part with no definition for the user's language gets empty pinyin, translation and
        // word type.
        val viewToAdd = TCAbstractContentDetailLayout(platformContext, TCDictionaryEntry(
            hanziPart.character,
            firstDefinition?.pinyin ?: "",
            firstDefinition?.translation ?: "",
            firstDefinition?.wordType ?: ""
        ),
            8,
            10)

        // Only parts that have a definition respond to clicks.
        firstDefinition?.let { viewToAdd.setOnClickListener(this) }
        // Numbers parts from 1 in list order.
        viewToAdd.setPartNumber(index + 1)

        (findViewById(R.id.hanziPartsLayout) as LinearLayout).addView(viewToAdd)
      }
    }
  }
}
