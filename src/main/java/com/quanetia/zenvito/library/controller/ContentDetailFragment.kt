package com.quanetia.zenvito.library.controller

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.widget.ListPopupWindow
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.firebase.analytics.FirebaseAnalytics
import com.quanetia.shared.appgallery.TCAppGalleryActivity
import com.quanetia.zenvito.library.R
import com.quanetia.zenvito.library.android.TCBundle
import com.quanetia.zenvito.library.android.TCView
import com.quanetia.zenvito.library.view.HanziDecompositionLayout
import com.quanetia.zenvito.library.view.TCAbstractContentDetailLayout
import com.quanetia.zenvito.library.view.TCAbstractContentDetailLayoutListener
import com.quanetia.zenvito.library.view.TCEnhancedTextView
import com.quanetia.zenvito.library.view.TCScrollView
import com.quanetia.zenvito.library.viewmodel.ContentDetailViewModel
import com.quanetia.zenvito.platform.TCPlatformContext
import com.quanetia.zenvito.platform.TCPlatformDialogs
import com.quanetia.zenvito.shared.model.TCAbstractContent
import com.quanetia.zenvito.shared.model.TCCard
import com.quanetia.zenvito.shared.model.TCCardStore
import com.quanetia.zenvito.shared.model.TCContentGroup
import com.quanetia.zenvito.shared.model.TCDictionaryEntry
import com.quanetia.zenvito.shared.model.TCDictionaryStore
import com.quanetia.zenvito.shared.model.TCTempStore
import com.quanetia.zenvito.shared.model.TCUser
import com.quanetia.zenvito.shared.utils.TCCardTrainingUtils
import com.quanetia.zenvito.shared.utils.TCContentBridge
import com.quanetia.zenvito.shared.utils.TCL10NUtils
import com.quanetia.zenvito.shared.utils.TCStringUtils

import info.hoang8f.android.segmented.SegmentedGroup

class ContentDetailFragment : Fragment(),
        View.OnClickListener,
        HanziDecompositionLayout.OnDetailClickListener,
        TCAbstractContentDetailLayoutListener {

    /* Lazy fields */

    internal val viewModel: ContentDetailViewModel by lazy {
        // The view model is scoped to this fragment, so it is shared across configuration changes
        // of the same fragment.
        ViewModelProviders.of(this).get(ContentDetailViewModel::class.java)
    }

    /**
     * This is recomputed from the current activity on every access rather than stored.
     */
    internal val activityContext: TCPlatformContext
        get() = TCPlatformContext.Implementation.platformContextFromContext(activity)

    /* Properties and state - Other */

    private val cardStoreChangeReceiver =
        object: BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Only broadcasts whose extras carry "major-root-change" set to true reload the
                // content. Missing extras or a false value are ignored.
                if (intent.getExtras()?.getBoolean("major-root-change") == true) {
                    // reload content if something has changed the root
                    viewModel.reloadContent()
                }
            }
        }

    /**
     * This remembers the exact context the receiver was registered on, so unregistering uses the
     * same one. Unregistering a receiver that was never registered throws
     * IllegalArgumentException, so it stays null when registration was skipped.
     */
    private var cardStoreChangeAttachedContext: Context? = null

    internal lateinit var firebaseAnalytics: FirebaseAnalytics

    /* Properties and state - Transient */

    private var popupWindow: ListPopupWindow? = null
    private var pendingScroll = false

    /* Fragment method overrides */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The analytics instance is created before any click handler or callback can log through
        // it.
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(viewModel.platformContext.androidContext)
        firebaseAnalytics.logEvent("detail_viewed", null)

        val shareduser = TCUser.getShared(viewModel.platformContext)

        // arguments being null gives a null wordID, and listen and finishAddingCards then do
        // nothing. Bundle.getInt returns 0 when the key is missing but the arguments exist.
        viewModel.wordID = arguments?.getInt(EXTRA_WORD_ID)

        viewModel.content.observe(this, object: Observer<TCAbstractContent?> {
            override fun onChanged(content: TCAbstractContent?) {
                // Observers are tied to the fragment lifecycle, not the view lifecycle, so every
                // callback assumes the view has already been created.
                view!!.findViewById<TCAbstractContentDetailLayout>(R.id.primaryContentDetailLayout)?.content = content
                updateLayoutVisibilities()
            }
        })
        viewModel.content.observe(this, ContentDetailContentObserver(this, shareduser))

        viewModel.measureWords.observe(this, object: Observer<TCAbstractContent> {
            override fun onChanged(content: TCAbstractContent) {
                // remove all measure word layouts
                val measureWordsLayout = view!!.findViewById<LinearLayout>(R.id.measureWordsLayout)
                // The range runs one index past the last child. getChildAt returns null there and
                // the safe cast drops it, so only existing detail layouts are collected. Any other
                // child, such as a title view, stays in place.
                val childLayouts = (0..measureWordsLayout.childCount).mapNotNull {
                    measureWordsLayout.getChildAt(it) as? TCAbstractContentDetailLayout
                }
                // Children are collected first and removed afterwards. Removing inside the index
                // loop would shift later children down and skip some of them.
                for (i in childLayouts) {
                    measureWordsLayout.removeView(i)
                }

                // generate new layout for the measure word
                val detailView = TCAbstractContentDetailLayout(
                        viewModel.platformContext, content,
                        2,
                        shareduser.chineseForm
                )
                // The style numbers used here (2 for measure words, 4 for other definitions, 1 for
                // examples, 3 for lists) are what onClick compares against. Style 2 is the only
                // one onClick tests directly.
                detailView.setDrawAccessory(true)
                detailView.setOnClickListener(this@ContentDetailFragment)

                // add to list
                view!!.findViewById<LinearLayout>(R.id.measureWordsLayout).addView(detailView)
                updateLayoutVisibilities()
            }
        })

        viewModel.otherDefinitions.observe(this, object: Observer<List<TCAbstractContent>?> {
            override fun onChanged(otherDefinitions: List<TCAbstractContent>?) {
                // remove all definition layouts
                val layout = view!!.findViewById<LinearLayout>(R.id.otherDefinitionsLayout)
                val childLayouts = (0..layout.childCount).mapNotNull {
                    layout.getChildAt(it) as? TCAbstractContentDetailLayout
                }
                for (i in childLayouts) {
                    layout.removeView(i)
                }

                // generate new layouts for each content
                for (content in otherDefinitions!!) {
                    val detailView = TCAbstractContentDetailLayout(
                            viewModel.platformContext, content,
                            4,
                            shareduser.chineseForm
                    )
                    detailView.setDrawAccessory(true)
                    detailView.setOnClickListener(this@ContentDetailFragment)

                    // add to list
                    view!!.findViewById<LinearLayout>(R.id.otherDefinitionsLayout).addView(detailView)
                }

                updateLayoutVisibilities()
            }
        })

        viewModel.examples.observe(this, object: Observer<List<TCAbstractContent>> {
            override fun onChanged(examples: List<TCAbstractContent>) {
                // remove all example layouts
                val layout = view!!.findViewById<LinearLayout>(R.id.detailExamplesLayout)
                val childLayouts = (0..layout.childCount).mapNotNull {
                    layout.getChildAt(it) as? TCAbstractContentDetailLayout
                }
                for (i in childLayouts) {
                    layout.removeView(i)
                }

                // generate new layouts for each content
                for (content in examples) {
                    val detailView = TCAbstractContentDetailLayout(
                            viewModel.platformContext, content,
                            1,
                            shareduser.chineseForm
                    )
                    detailView.setDrawAccessory(true)
                    detailView.setOnClickListener(this@ContentDetailFragment)

                    // add to list
                    view!!.findViewById<LinearLayout>(R.id.detailExamplesLayout).addView(detailView)
                }

                updateLayoutVisibilities()
            }
        })

        viewModel.relatedGroups.observe(this, object: Observer<List<TCContentGroup>> {
            override fun onChanged(relatedGroups: List<TCContentGroup>) {
                // remove all group layouts
                val detailListsLayout = view!!.findViewById<LinearLayout>(R.id.detailListsLayout)
                val childLayouts = (0..detailListsLayout.childCount).mapNotNull {
                    detailListsLayout.getChildAt(it) as? TCAbstractContentDetailLayout
                }
                for (i in childLayouts) {
                    detailListsLayout.removeView(i)
                }

                // if user has supporter account, do not lock premium lists
                val supporterAccount = TCUser.getShared(viewModel.platformContext).verifiedKind == 1

                // show all dictionary lists, even locked ones
                for (group in relatedGroups) {
                    // Groups are shown as plain dictionary entries built from the group name, with
                    // style 3. Locked groups carry the subscribers-only label.
                    val detailView = TCAbstractContentDetailLayout(
                            viewModel.platformContext,
                            TCDictionaryEntry(null, group.name, null),
                            3,
                            0,
                            if (!supporterAccount && group.isPremium) getString(R.string.subscribers_only) else null
                    )
                    // The group is kept on the view so onClick can open it. onClick tells these
                    // rows apart by their parent layout.
                    detailView.tag = group

                    // only unlocked lists can be opened
                    if (supporterAccount || !group.isPremium) {
                        // Locked premium groups get no click listener, so onClick only ever sees
                        // unlocked groups from this layout.
                        detailView.setOnClickListener(this@ContentDetailFragment)
                    }
                    detailView.setDrawAccessory(true)

                    // add to list
                    view!!.findViewById<LinearLayout>(R.id.detailListsLayout).addView(detailView)
                }

                updateLayoutVisibilities()
            }
        })

        viewModel.hanziViewModels.observe(this, object: Observer<List<ContentDetailViewModel.HanziViewModel>> {
            override fun onChanged(hanziViewModels: List<ContentDetailViewModel.HanziViewModel>) {
                // remove all character layouts
                val layout = view!!.findViewById<LinearLayout>(R.id.detailCharactersLayout)
                val childLayouts = (0..layout.childCount).mapNotNull {
                    layout.getChildAt(it) as? HanziDecompositionLayout
                }
                for (i in childLayouts) {
                    layout.removeView(i)
                }

                // generate new layouts for each content
                for (hanziViewModel in hanziViewModels) {
                    // Decomposition layouts are built with null attributes and take their data
                    // from the hanzi view model.
                    val detailView = HanziDecompositionLayout(requireContext(), null)
                    detailView.viewModel = hanziViewModel
                    detailView.listener = this@ContentDetailFragment

                    // add to list
                    view!!.findViewById<LinearLayout>(R.id.detailCharactersLayout).addView(detailView)
                }

                updateLayoutVisibilities()
            }
        })

        viewModel.notes.observe(this, object: Observer<String?> {
            override fun onChanged(content: String?) {
                view!!.findViewById<TextView>(R.id.detailNotesTextView).text = content

                // The notes view is hidden for both null and empty text.
                view!!.findViewById<TextView>(R.id.detailNotesTextView).showIf(content != null && content.isNotEmpty())
            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // listen to CardStore changes so that view can refresh when root changes
        startListeningToCardStore()
    }

    override fun onDetach() {
        super.onDetach()

        // stop listening to CardStore changes
        stopListeningToCardStore()
    }

    private fun startListeningToCardStore() {
        val context = getContext()
        if (context != null) {
            val filter = IntentFilter()
            filter.addAction(TCCardStore.BROADCAST)
            context.registerReceiver(cardStoreChangeReceiver, filter)
            // Registration is skipped when getContext() returns null, and the remembered context
            // then stays null.
            cardStoreChangeAttachedContext = context
        }
    }

    private fun stopListeningToCardStore() {
        val context = cardStoreChangeAttachedContext
        if (context != null) {
            // Unregisters only if startListeningToCardStore actually registered. onDetach can
            // follow an attach where getContext() was null.
            context.unregisterReceiver(cardStoreChangeReceiver)
        }
        // Always cleared, so a second detach does not unregister twice.
        cardStoreChangeAttachedContext = null
    }

    private fun updateLayoutVisibilities() {
        val showRelatedTab: Boolean
        val showCharactersTab: Boolean

        val tab = viewModel.tab
        when (tab) {
            ContentDetailViewModel.Tab.COMBINED -> {
                showRelatedTab = true
                showCharactersTab = true
            }

            ContentDetailViewModel.Tab.CHARACTERS -> {
                showRelatedTab = false
                showCharactersTab = true
            }

            ContentDetailViewModel.Tab.RELATED_ENTRIES -> {
                showRelatedTab = true
                showCharactersTab = false
            }
        }

        // measure words
        val measureWordsLayout = view!!.findViewById<LinearLayout>(R.id.measureWordsLayout)
        // The existing children decide whether this section has content, so this depends on the
        // observers having already rebuilt the child layouts. The index at childCount gives null,
        // which fails the type check.
        val hasMeasureWords = (0..measureWordsLayout.childCount).any {
            measureWordsLayout.getChildAt(it) is TCAbstractContentDetailLayout
        }

        // measure words title and layout
        measureWordsLayout.showIf(showRelatedTab && hasMeasureWords)

        // example-sentences layout
        val examplesLayout = view!!.findViewById<LinearLayout>(R.id.detailExamplesLayout)
        val hasExampleSentences = (0..examplesLayout.childCount).any {
            examplesLayout.getChildAt(it) is TCAbstractContentDetailLayout
        }
        examplesLayout.showIf(showRelatedTab && hasExampleSentences)

        // related-lists layout
        val listsLayout = view!!.findViewById<LinearLayout>(R.id.detailListsLayout)
        val hasRelatedLists = (0..listsLayout.childCount).any {
            listsLayout.getChildAt(it) is TCAbstractContentDetailLayout
        }
        listsLayout.showIf(showRelatedTab && hasRelatedLists)

        // other-definitions layout
        val otherDefinitionsLayout = view!!.findViewById<LinearLayout>(R.id.otherDefinitionsLayout)
        val hasOtherDefinitions = (0..otherDefinitionsLayout.childCount).any {
            otherDefinitionsLayout.getChildAt(it) is TCAbstractContentDetailLayout
        }
        otherDefinitionsLayout.showIf(showRelatedTab && hasOtherDefinitions)

        // characters
        val charactersLayout = view!!.findViewById<LinearLayout>(R.id.detailCharactersLayout)
        val hasCharactersLayouts = (0..charactersLayout.childCount).any {
            charactersLayout.getChildAt(it) is HanziDecompositionLayout
        }
        // On the combined tab the characters section is always shown. On the characters tab it is
        // shown only once at least one decomposition layout has been added.
        charactersLayout.showIf(showCharactersTab && (showRelatedTab || hasCharactersLayouts))

        // spinner
        val spinner = view!!.findViewById<ProgressBar>(R.id.detailSpinner)
        // The spinner stands for character data still loading, meaning hanziViewModels has never
        // emitted. An empty emitted list counts as loaded.
        val showSpinner = showCharactersTab && viewModel.hanziViewModels.value == null
        spinner.showIf(showSpinner)

        // scroll to content on switch tab
        val segments = view!!.findViewById<SegmentedGroup>(R.id.detailTabSegments)
        // The scroll requested by a tab switch waits until the spinner is gone. The
        // hanziViewModels observer calls back in here once the data arrives, and that call
        // performs the deferred scroll.
        if (segments != null && pendingScroll) {
            val spinner = view!!.findViewById<ProgressBar>(R.id.detailSpinner)
            // pendingScroll is cleared only when the scroll is actually posted, so a tab switch
            // made while loading still scrolls later.
            if (!spinner.isShown) {
                pendingScroll = false
                val scrollView = view!!.findViewById<TCScrollView>(R.id.detailScrollView)

                // scroll after a short delay
                scrollView.postDelayed(
                        Runnable {
                            // Touch encompassing is switched off only around the smoothScrollTo
                            // call. It is restored right after the call returns, not after the
                            // animation ends.
                            scrollView.disableTouchEncompassing = true
                            scrollView.smoothScrollTo(0, segments.top)
                            scrollView.disableTouchEncompassing = false
                        },
                        300
                )
            }
        }

        // no tab contents
        view!!.findViewById<TextView>(R.id.detailNoTabContents).showIf(
                showRelatedTab && !showCharactersTab
                        && !spinner.isShown
                        && !measureWordsLayout.isShown
                        && !examplesLayout.isShown
                        && !otherDefinitionsLayout.isShown
                        && !listsLayout.isShown
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_content_detail, container, false)

        view.findViewById<Button>(R.id.detailNotesButton).setOnClickListener(this)
        view.findViewById<Button>(R.id.listenButton).setOnClickListener(this)

        // set visibilities
        view.findViewById<LinearLayout>(R.id.measureWordsLayout).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.otherDefinitionsLayout).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.detailExamplesLayout).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.detailListsLayout).visibility = View.GONE

        // on segment change
        val segments = view.findViewById<SegmentedGroup>(R.id.detailTabSegments)
        // A layout without the segment control always shows the combined tab. It never switches
        // tabs and never sets pendingScroll.
        if (segments == null) {
            // set fixed combined tab if tabs are not visible
            viewModel.tab = ContentDetailViewModel.Tab.COMBINED
        } else {
            val tabSegments = view.findViewById<SegmentedGroup>(R.id.detailTabSegments)
            tabSegments?.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                    // Any checked segment other than the characters segment selects related
                    // entries, including none being checked.
                    viewModel.tab =

                            // if character segment is selected, show characters content
                            if (view.findViewById<SegmentedGroup>(R.id.detailTabSegments)?.checkedRadioButtonId ==
                                    R.id.charactersTabSegment)
                                ContentDetailViewModel.Tab.CHARACTERS
                            // any other segment selected, show related content
                            else
                                ContentDetailViewModel.Tab.RELATED_ENTRIES

                    // need to scroll to content
                    pendingScroll = true

                    // update layout visibility
                    updateLayoutVisibilities()
                }
            })
        }

        // learnThisLayout (initially hidden until card is loaded)
        val learnThisLayout = view.findViewById<LinearLayout>(R.id.learnThisLayout)
        // Stays hidden here; nothing in this fragment shows it again.
        learnThisLayout.showIf(false)
        view.findViewById<Button>(R.id.learnThisButton).setOnClickListener(this)
        view.findViewById<Button>(R.id.trainingSettingsButton).setOnClickListener(this)
        view.findViewById<Button>(R.id.listsButton).setOnClickListener(this)

        // primaryContentDetailLayout
        val primaryContentDetailLayout = view.findViewById<TCAbstractContentDetailLayout>(R.id.primaryContentDetailLayout)
        primaryContentDetailLayout.setListener(this)

        // optional challenges
        val shareduser = TCUser.getShared(viewModel.platformContext)
        val layout = view.findViewById<LinearLayout>(R.id.detailContentPromotionsLayout)
        // The quiz promotion is added only when the layout has the promotions container, the
        // language_code resource is "en" and the user has not dismissed it.
        if (layout != null && getString(R.string.language_code) == "en") {
            if (!shareduser.hideQuizPromo) {
                val v = inflater.inflate(R.layout.promo_challenges, container, false)
                layout.addView(v)
                v.findViewById<Button>(R.id.installQuizFromPromoButton).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // open the store page of the quiz app
                        TCAppGalleryActivity.openStore(activity, "com.zenvito.quiz", 27)

                        // log that user has opened the store from promotion in detail screen
                        firebaseAnalytics.logEvent("detail_installquizfrompromo", null)
                    }
                })
                v.findViewById<Button>(R.id.dismissQuizFromPromoButton).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(clicked: View?) {

                        // save hiding of quiz promotion
                        shareduser.hideQuizPromo = true
                        // The dismissal is saved to the database, so the promotion stays hidden on
                        // later visits too.
                        shareduser.saveToDatabase(viewModel.platformContext)

                        // remove quiz promo
                        layout.removeView(v)

                        // account for layout changes
                        updateLayoutVisibilities()

                        // log that user has dismissed quiz promo from detail screen
                        firebaseAnalytics.logEvent("detail_dismissedquizfrompromo", null)
                    }
                })
            }
        }

        return view
    }

    private fun editNotes() {
        val context = getActivity()

        // if activity has gone away
        context ?: return

        val card = viewModel.content.value as? TCCard

        // if dictionary entry has card
        card ?: return

        // start notes activity for card
        val intent = Intent(context, TCNotesActivity::class.java)
                .putExtra("wordID", card.wordID)
        // Request code 164 reloads the content in onActivityResult once notes are saved with
        // RESULT_OK.
        startActivityForResult(intent, 164)
    }

    /* Action handling */

    override fun onClick(view: View?) {
        val activity = getActivity()
        if (activity != null) {
            if (view == this.view!!.findViewById<Button>(R.id.listenButton)) {
                listen()

            } else if (view == this.view!!.findViewById<Button>(R.id.detailNotesButton)) {
                editNotes()

            } else if (view == this.view!!.findViewById<Button>(R.id.learnThisButton)) {
                createCard()

            } else if (view == this.view!!.findViewById<Button>(R.id.listsButton)) {
                assignCardLists()

            } else if (view == this.view!!.findViewById<Button>(R.id.trainingSettingsButton)) {
                trainingSettings()

            } else if (view is TCAbstractContentDetailLayout) {
                val layout = view
                // Style 2 marks measure-word rows, as set in the measureWords observer. Rows from
                // the lists layout are recognised by parent instead, and all others go to the
                // detail pager.
                val style = layout.style

                // if header tapped to view a measure word
                if (style == 2) {
                    // log that a measure word was opened
                    firebaseAnalytics.logEvent("detail_tapped_measure_words", null)

                    // load user default chinese form
                    val user = TCUser.getShared(viewModel.platformContext)
                    val chineseForm = user.chineseForm

                    // load content for measure word
                    val content = viewModel.content.value
                    val measureWordsString = content?.getMeasureWords(chineseForm) ?: return

                    // create group to open browser for measure words
                    val wordIDStrings = measureWordsString.split(",")
                    // The measure-words string is split on commas into word-ID strings. With no
                    // measure words for the current Chinese form, the earlier return skips all of
                    // this.
                    val storeListener = object : TCContentBridge.TempStoreCreatedListener {
                        override fun onTempStoreCreated(store: TCTempStore) {
                            // create temporary word store for measure words to display
                            val detailPickerGroupExtra = TCBundle.contentGroupAsExtra(store.root)

                            // start picker browsing the measure words
                            val intent = Intent(activity, TCBrowserActivity.Picker::class.java)
                                    .putExtra("picket-title", getString(R.string.measure_words_title))
                                    .putExtra("group", detailPickerGroupExtra)
                                    .putExtra("root-group", detailPickerGroupExtra)
                                    .putExtra("pickers-selectable-contents", true)
                            // Request code 173 has no case in onActivityResult, so the picker's
                            // result is ignored.
                            startActivityForResult(intent, 173)
                        }
                    }

                    // create temporary wordstore for measure words result
                    TCContentBridge.createTempStoreForMeasureWords(activityContext, wordIDStrings, storeListener)

                    // if layout belongs in related lists layout
                } else if (layout.parent == this.view!!.findViewById<LinearLayout>(R.id.detailListsLayout)) {
                    // log that related list was opened
                    firebaseAnalytics.logEvent("detail_tapped_related_list", null)

                    // if group has been attached to layout
                    val group = layout.tag as? TCContentGroup
                    // Only rows carrying a group tag open the list. Related-list rows always have
                    // one, since the tag is set when they are built.
                    if (group != null) {
                        // open the related list
                        val detailPickerGroupExtra = TCBundle.contentGroupAsExtra(group)
                        val intent = Intent(activity, TCBrowserActivity.Picker::class.java)
                                .putExtra("picket-title", getString(R.string.tab_browse))
                                .putExtra("root-group", detailPickerGroupExtra)
                                .putExtra("group", detailPickerGroupExtra)
                                .putExtra("pickers-selectable-contents", true)
                        // Request code 181 has no case in onActivityResult. Search and
                        // related-list pickers return nothing to this fragment.
                        startActivityForResult(intent, 181)
                    }

                } else {
                    var wordIDsUsed: IntArray
                    // The pager holds the IDs of the section the row came from: other definitions,
                    // or otherwise examples. A missing list gives an empty array.
                    if (layout.parent == this.view!!.findViewById<LinearLayout>(R.id.otherDefinitionsLayout)) {
                        wordIDsUsed = viewModel.otherDefinitions.value?.map { it.wordID }?.toIntArray() ?: IntArray(0)
                    } else {
                        wordIDsUsed = viewModel.examples.value?.map { it.wordID }?.toIntArray() ?: IntArray(0)
                    }

                    // make sure the tapped content is part of the pager
                    if (!wordIDsUsed.contains(layout.content.wordID)) {
                        // The tapped ID goes in front when it is missing from the list. For
                        // example, tapping 9 with [4, 5] opens the pager on [9, 4, 5].
                        wordIDsUsed = intArrayOf(layout.content.wordID) + wordIDsUsed
                    }

                    // open details for other definitions or examples
                    ContentDetailPagerActivity.startDetailsActivity(activity, layout.content.wordID, wordIDsUsed, null)
                }
            }
        }
    }

    override fun onRequestDetailsFrom(detailLayout: TCAbstractContentDetailLayout, relatedWordIDs: IntArray) {
        // perform a detail request by building a pager intent

        val activity = getActivity()
        // A word ID of 0 is treated as an entry that is not in the dictionary, so its simplified
        // text is searched instead of opening details.
        if (activity != null) {
            // if the content is actually a fake Chinese entry
            if (detailLayout.content.wordID == 0) {
                // start search activity
                onRequestSearch(detailLayout.content.getChineseSimplified())
            } else {
                // log that detail was tapped
                firebaseAnalytics.logEvent("detail_tapped_detail", null)

                // build a list of the non-zero wordIDs
                val wordID = detailLayout.content.wordID
                // Zero IDs are dropped from the pager list. For example, [12, 0, 7] becomes [12,
                // 7].
                val wordIDsUsed = ArrayList<Int>()
                for (relatedWordID in relatedWordIDs) {
                    if (relatedWordID != 0) {
                        wordIDsUsed.add(relatedWordID)
                    }
                }

                // start activity
                ContentDetailPagerActivity.startDetailsActivity(activity, wordID, wordIDsUsed.toIntArray(), null)
            }
        }
    }

    override fun onRequestSearch(query: String) {
        // log that dictionary was searched for
        firebaseAnalytics.logEvent("detail_search", null)

        // start picker to choose dictionary entry
        val intent = Intent(activity, TCBrowserActivity.Picker::class.java)
                .putExtra("picket-title", getString(R.string.search_dictionary))
                .putExtra("start-search", true)
                .putExtra("search-field-visible", true)
                .putExtra(Intent.EXTRA_TEXT, query)
                .putExtra("pickers-selectable-contents", true)
        startActivityForResult(intent, 181)
    }

    private fun onRequestAnimations(string: String, detailPart: Int, ofFullText: String) {
        // sanitise text to be correctly type-able
        val sanitisedString = TCStringUtils.sanitise(string, false, true) ?: return

        // cannot animate an empty string
        if (sanitisedString.isEmpty())
            return

        // start HanziPopup activity
        val popupIntent = Intent(activity, TCDetailPopupActivity::class.java)

        // Make animations intent with Chinese strings
        if (detailPart == TCAbstractContentDetailLayout.DETAIL_PART_CHINESE ||
                detailPart == 1) {

            // calculate if Chinese or Pinyin portion of selection should be selected/modified
            val user = TCUser.getShared(viewModel.platformContext)
            val chineseForm = user.chineseForm
            val isTraditional: Boolean
            // For detailPart 0, traditional mode is chosen when chineseForm is 20 or 21. For
            // detailPart 1 the test is inverted.
            isTraditional = if (detailPart == TCAbstractContentDetailLayout.DETAIL_PART_CHINESE) {
                chineseForm == 20 ||
                        chineseForm == 21
            } else {
                chineseForm != 20 &&
                        chineseForm != 21
            }

            // select hanzi mode of the popup
            val mode = if (isTraditional) 2 else 0
            // Hanzi mode is 2 for traditional and 0 otherwise.
            popupIntent.putExtra("hanzi-mode", mode)

            // split Chinese words and split Pinyin words
            val chineseWords = ArrayList<String>()
            val pinyinWords = ArrayList<String>()
            val canonicalPinyin = viewModel.content.value?.pinyin
            TCStringUtils.parseChineseAndPinyinIntoMatchingArrays(
                    ofFullText, canonicalPinyin, chineseWords, pinyinWords
            )
            // Chinese and pinyin words must pair up one to one. An empty parse or a count mismatch
            // shows an alert and starts no popup.
            val chineseLength = chineseWords.size
            val pinyinLength = pinyinWords.size

            // abort if parsing error
            if (chineseLength == 0 || chineseLength != pinyinLength) {
                TCPlatformDialogs.alert(viewModel.platformContext, R.string.alert_chinese_parsing_error).show()
                return
            }

            // convert pinyin to user preference version
            // Every entry is converted, so localExclusivePinyin keeps the same indices as
            // chineseWords.
            val localExclusivePinyin =
                when (user.romanisationType) {
                    1 ->
                        // numeric pinyin
                        pinyinWords.map { TCStringUtils.getNumericFromPinyin(it) }.toTypedArray()
                    2 ->
                        // zhuyin
                        pinyinWords.map { TCStringUtils.getZhuyinFromNumeric(TCStringUtils.getNumericFromPinyin(it)) }.toTypedArray()
                    else ->
                        // do not convert pinyin otherwise
                        pinyinWords.toTypedArray()
                }

            // eliminate extra strings from animation
            val animationChineses = ArrayList<String>()
            val animationPinyins = ArrayList<String>()
            // A word is used only if the sanitised selection contains it whole. A pair is skipped
            // when its Chinese and its pinyin each already appear in the lists, even in different
            // pairs. For example, a second 好/hao is dropped.
            for (i in 0 until chineseLength) {
                // fetch args
                val localChinese = chineseWords[i]

                // if the Chinese string is contained within the selection
                if (sanitisedString.contains(localChinese)) {
                    // if adding a new combination
                    if (!animationChineses.contains(localChinese) || !animationPinyins.contains(localExclusivePinyin[i])) {
                        // add combination
                        animationChineses.add(localChinese)
                        animationPinyins.add(localExclusivePinyin[i])
                    }
                }
            }

            // attach final string arrays to animation intent
            popupIntent.putExtra("chineses", animationChineses.toTypedArray())
                    .putExtra("pinyins", animationPinyins.toTypedArray())

            // make intent for view-sound request with pinyin strings
        } else if (detailPart == TCAbstractContentDetailLayout.DETAIL_PART_ROMANISATION) {
            // Splits on single spaces and drops trailing empty strings. For example, "ni hao "
            // gives ["ni", "hao"].
            val pinyins = sanitisedString.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            popupIntent.putExtra("pinyins", pinyins)

            // make intent with translation words
        } else if (detailPart == TCAbstractContentDetailLayout.DETAIL_PART_TRANSLATION) {
            // Any detailPart other than 0 to 3 starts the popup with no word arrays.
            val translations = sanitisedString.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            popupIntent.putExtra("translations", translations)
        }

        // start hanzi popup activity
        startActivityForResult(popupIntent, 163)
    }

    override fun onRequestYouTubeVideo(youTubeId: String) {
        // log open of YouTube (if enabled)
        firebaseAnalytics.logEvent("detail_tapped_youtube", null)

        // launch URL for YouTube
        val goToYouTube = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.youtube.com/watch?v=$youTubeId&rel=0")
        )
        startActivity(goToYouTube)
    }

    private fun createCard() {
        // get root only used to deduce if user logged in
        val cardStore = TCCardStore.getShared(viewModel.platformContext)

        // if user logged in, start list picker to choose where the card should be added
        val root = cardStore.root
        // A null root means no card store is available, so the user is sent to the account screen
        // instead of the list picker.
        if (root == null) {
            firebaseAnalytics.logEvent("detail_tapped_signup", null)
            startActivity(Intent(activity, AccountActivity::class.java))
            return
        }

        // log button pressed
        firebaseAnalytics.logEvent("detail_tapped_create_card", null)

        // find the lists last imported into and the parent of the first one
        val reusableLastListWordIDs = TCContentBridge.getAndVerifyExistenceOfLastListsImportedInto(viewModel.platformContext)
        // The picker opens in the parent of the first list last imported into. With no such lists,
        // or no parent, it opens at the root.
        val lastUsedPickerDirPointerWordID = if (reusableLastListWordIDs != null && reusableLastListWordIDs.isNotEmpty())
            TCCardStore.getShared(viewModel.platformContext).getParentOfGroup(reusableLastListWordIDs[0]) else null

        val content = viewModel.content.value
        // Only content that casts to TCDictionaryEntry opens the picker. Any other content does
        // nothing after the event is logged.
        val entry = content as? TCDictionaryEntry
        if (entry != null) {
            // start activity to select card lists in which dictionary entry should exist
            val intent = Intent(activity, TCBrowserActivity.Picker::class.java)
                    .putExtra("group", TCBundle.contentGroupAsExtra(lastUsedPickerDirPointerWordID ?: root))
                    .putExtra("picker-checked-groups", TCBundle.contentGroupsAsExtra(reusableLastListWordIDs))
                    .putExtra("root-group", TCBundle.contentGroupAsExtra(root))
                    .putExtra("picker-tip", getString(R.string.assign_lists_picker_tip))
                    .putExtra("picker-checkable-group-behaviours", intArrayOf(1))
                    .putExtra("picker-action-title", getString((R.string.common_submit)))
                    .putExtra("picker-content-ids", TCAbstractContent.wordIDsOf(entry))
            // Request code 165 is completed by finishAddingCards in onActivityResult.
            startActivityForResult(intent, 165)
        }
    }

    private fun listen() {
        // With no word ID there is nothing to play, so nothing is logged either.
        val wordID = viewModel.wordID ?: return

        // log button pressed
        firebaseAnalytics.logEvent("detail_listen", null)

        // disable button for a while
        TCView.disableTemporarily(view!!.findViewById<Button>(R.id.listenButton))

        // attempt to listen to content
        TCContentBridge.playAudioForContent(activityContext, wordID, true)
    }

    private fun downloadSoundForContent(andPlay: Boolean) {
        val wordID = viewModel.wordID ?: return

        // enqueue audio download and immediately attempt to play it, if appropriate
        TCContentBridge.downloadAudioForContent(activityContext, wordID, andPlay)
    }

    private fun finishAssigningLists(data: Bundle) {
        // retrieve values from intent data
        val wordIDs = data.getIntArray("picker-content-ids") ?: return
        val groups = TCBundle.getContentGroups(data, "picker-checked-groups") ?: return

        // assign the word as having changed lists
        TCContentBridge.assignExistingCardsExclusivelyToListsOrDeleteIfNone(
            activityContext,
            wordIDs,
            groups,
            object : TCContentBridge.AssignedCardsListener {
                override fun onAssignedCards(
                        cardContents: List<TCAbstractContent>,
                        cardStore: TCCardStore,
                        user: TCUser,
                        deletedSome: Boolean
                ) {
                    // reload view (new status of content)
                    viewModel.reloadContent()
                }

                override fun onAborted(reason: Int) {
                    // Only reason -1 shows an alert; every other abort is silent.
                    when (reason) {
                        TCContentBridge.REASON_NOT_LOGGED_IN ->
                            TCPlatformDialogs.alert(activityContext, R.string.alert_import_failed).show()
                    }
                }
            }
        )
    }

    private fun finishAddingCards(data: Bundle) {
        viewModel.wordID ?: return

        // attempt to parse picker values
        val wordIDs = data.getIntArray("picker-content-ids")
        // Import runs only with word IDs and at least one checked group. An empty selection adds
        // nothing.
        val groups = TCBundle.getContentGroups(data, "picker-checked-groups")

        // if values parsed
        if (wordIDs != null && groups != null && groups.size != 0) {

            // import card
            TCContentBridge.importIntoCardStore(
                activityContext,
                wordIDs,
                groups,
                TCDictionaryStore.getShared(activityContext),
                object : TCContentBridge.AddedCardsListener {
                    override fun onAddedCards(
                            cardContents: List<TCAbstractContent>,
                            cardStore: TCCardStore,
                            user: TCUser,
                            addedAllMissing: Boolean,
                            reachedUserLimit: Boolean,
                            assignedToLists: Boolean,
                            wouldLikeToSeeUpgrades: Boolean
                    ) {
                        // if user pref enabled, start download immediately
                        if (user.downloadAudioWhenAddingCard) {
                            val andPlayWhenDownloaded = false
                            downloadSoundForContent(andPlayWhenDownloaded)
                        }

                        // reload content (new details about content)
                        viewModel.reloadContent()

                        // if user should like to check out account settings
                        if (wouldLikeToSeeUpgrades) {
                            startActivity(Intent(activity, AccountActivity::class.java))
                        }
                    }

                    // Aborted imports are ignored without a message.
                    override fun onAborted(reason: Int) {}
                }
            )
        }
    }

    /**
     * Cards that cannot be trained go straight to the learn-or-delete dialog, not the
     * training-modes dialog.
     */
    private fun trainingSettings() {
        // log that user tapped training settings
        firebaseAnalytics.logEvent("detail_training_settings", null)

        // get card from content
        val card = viewModel.content.value as? TCCard ?: return

        // if card cannot be trained
        if (!TCCardTrainingUtils.isCardTrainable(card)) {
            // delegate to deleting or marking learned
            learnOrDelete()

        } else {
            // make alert to choose which modes pass and start/fail the word
            val localUser = TCUser.getShared(activityContext)

            // get card store to update training passes
            val cardStore = TCCardStore.getShared(activityContext)

            // add pass + start + fail modes
            val modes = card.trainingModeSet.toInt()
            // The offered modes are the card's own modes plus all modes that apply to the user's
            // Chinese form. The card's current modes are preselected as start modes.
            var fullModes = TCCardTrainingUtils.setWithModesInSetAndAllApplicableToChineseForm(modes, localUser.chineseForm)
            val possibleModes = TCCardTrainingUtils.modesInSet(fullModes, false)
            val possibleStartModes = TCCardTrainingUtils.selectionsInSet(possibleModes, modes)

            // generate modes passed string for dialog title
            val cardPassesModes = TCCardTrainingUtils.modesPassedByCard(card)
            val passedModesName = getString(R.string.passed_none)
            val modesPassed = TCL10NUtils.getCommaSeparatedNamesForModes(activityContext, cardPassesModes, passedModesName, true)
            val passedLines = getString(R.string.passed_format, modesPassed)

            // make delete dialog string
            val isTrainingCard = TCCardTrainingUtils.isCardTrainable(card)
            // This branch only runs for trainable cards, so the title here is always
            // delete_or_learned_card.
            val deleteTitleResourceID = if (isTrainingCard) R.string.delete_or_learned_card else R.string.delete_or_unlearn_card
            val deleteTitle = getString(deleteTitleResourceID)

            // show training modes picker
            val commonListeners = ContentDetailChooseModesListener(this@ContentDetailFragment, card, localUser, cardStore)
            val dialog = TCPlatformDialogs.trainingModes(
                activityContext,
                R.layout.detail_modes_title,
                R.id.detail_modes_title_main,
                R.id.detail_modes_title_sub,
                R.id.detail_modes_delete_button,
                getString(R.string.detail_training_settings),
                passedLines,
                deleteTitle,
                true,
                possibleModes,
                possibleStartModes,
                commonListeners
            )
            dialog.show()
        }
    }

    internal fun learnOrDelete() {
        val card = viewModel.content.value as? TCCard ?: return

        // instantiate required variables
        val localContext = activityContext

        // declare radio groups included in dialog
        val radioGroupIDs = intArrayOf(R.id.delete_or_learned_radio_group)

        // create dialog to select unlearned vs. delete
        val dialog = TCPlatformDialogs.customRadioResponses(localContext,
            getString(R.string.delete_or_learned_title),
                true,
            R.layout.delete_or_learned_dialog,
            radioGroupIDs,
                IntArray(0),
            R.id.delete_or_learned_confirm,
                object : TCPlatformDialogs.OnRadioResponsesListener {
                    // The option matching the card's current state is faded out: learned for a
                    // card that cannot be trained, unlearn for one that can.
                    override fun onShow(dialogView: ViewGroup) {
                        // disable button representing current state of card
                        if (!TCCardTrainingUtils.isCardTrainable(card)) {
                            // disable learned option
                            TCView.fadeDisable(dialogView.findViewById(R.id.delete_or_learned_learned))

                        } else {
                            // disable unlearn option
                            TCView.fadeDisable(dialogView.findViewById(R.id.delete_or_learned_unlearn))
                        }
                    }

                    // Returning false after the alert leaves the choice unmade, and nothing is
                    // changed on the card.
                    override fun onChooseRadioResponses(
                        dialogView: ViewGroup,
                        allSelectionsMade: Boolean,
                        radioGroupSelections: IntArray): Boolean {
                        // if requirements for completion of dialog not met
                        if (!allSelectionsMade) {

                            // ask user to make a selection
                            val resourceID = R.string.alert_choose_delete_or_learned
                            TCPlatformDialogs.alert(localContext, resourceID).show()
                            return false
                        }

                        // get selection response
                        val selectionResource = radioGroupSelections[0]

                        // call delete, unlearn or learned card methods
                        if (selectionResource == R.id.delete_or_learned_delete) {
                            deleteCard()

                        } else if (selectionResource == R.id.delete_or_learned_unlearn) {
                            unlearnCard()

                        } else {
                            // Any selection other than delete or unlearn marks the card as
                            // learned.
                            learnedCard()
                        }

                        return true
                    }
                }
        )

        // show dialog
        dialog.show()
    }

    private fun unlearnCard() {
        val card = viewModel.content.value as? TCCard ?: return

        // mark card as not learned
        val localUser = TCUser.getShared(activityContext)
        val defaultTrainingModes = localUser.defaultTrainingModes
        val waitingTime = localUser.getFirstSleepingDays()
        // Unlearning uses the user's default training modes and first sleeping days.
        TCCardTrainingUtils.cardUnlearnedWithTrainingModesIfNone(card, defaultTrainingModes, waitingTime)

        // save card to database
        TCCardStore.getShared(activityContext).updateCard(activityContext, card, true)

        // refresh user interface
        viewModel.reloadContent()
    }

    private fun learnedCard() {
        val card = viewModel.content.value as? TCCard ?: return

        // mark card as learned
        TCCardTrainingUtils.cardLearned(card, true)

        // save card to database
        TCCardStore.getShared(activityContext).updateCard(activityContext, card, true)

        // refresh user interface
        viewModel.reloadContent()
    }

    private fun deleteCard() {
        val card = viewModel.content.value as? TCCard ?: return

        // delete card from card store
        val idsToDeleteLists = intArrayOf(card.wordID)
        // Passes the card's own ID with null lists. The callback only reloads the content.
        TCContentBridge.assignExistingCardsExclusivelyToListsOrDeleteIfNone(activityContext,
                idsToDeleteLists,
                null,
                object : TCContentBridge.AssignedCardsListener {
                    override fun onAssignedCards(
                            cardContents: List<TCAbstractContent>,
                            cardStore: TCCardStore,
                            user: TCUser,
                            deletedSome: Boolean
                    ) {
                        // refresh user interface
                        viewModel.reloadContent()
                    }

                    // Aborts are ignored, so a failed delete leaves the screen unchanged.
                    override fun onAborted(reason: Int) {}
                })
    }

    private fun assignCardLists() {
        // log selection
        firebaseAnalytics.logEvent("detail_tapped_assign_lists", null)

        // find card
        val card = viewModel.content.value as? TCCard ?: return

        // create list picker showing root levels and exclusive checkbox options
        val cardStore = TCCardStore.getShared(viewModel.platformContext)
        // The picker starts at the root, with the lists that already contain this card checked.
        val reusableLastListWordIDs = cardStore.getGroupsContainingContent(viewModel.platformContext, card, false)
        val root = cardStore.root
        val intent = Intent(activity, TCBrowserActivity.Picker::class.java)
                .putExtra("group", TCBundle.contentGroupAsExtra(root))
                .putExtra("root-group", TCBundle.contentGroupAsExtra(root))
                .putExtra("picker-tip", getString(R.string.assign_lists_picker_tip))
                .putExtra("picker-checkable-group-behaviours", intArrayOf(1))
                .putExtra("picker-checked-groups", TCBundle.contentGroupsAsExtra(reusableLastListWordIDs))
                .putExtra("picker-action-title", getString((R.string.common_submit)))
                .putExtra("picker-content-ids", TCAbstractContent.wordIDsOf(card))
        // Request code 166 is completed by finishAssigningLists in onActivityResult.
        startActivityForResult(intent, 166)
    }

    /* Hanzi decomposition detail selection handling */

    override fun onDetailLayoutRequestedSearch(layout: TCAbstractContentDetailLayout, query: String) {
        // does nothing
    }

    override fun onDetailLayoutHighlightedText(layout: TCAbstractContentDetailLayout,
                                               textView: TCEnhancedTextView,
                                               textSelected: String,
                                               ofFullText: String,
                                               detailPart: Int) {
        // nothing to do if not attached
        val context = getContext()
        if (context != null) {
            // make array adapter with required strings
            val string1 = getString(R.string.copy_format, textSelected)
            val string2 = getString(R.string.search_dictionary)
            val string3 = getString(R.string.detail_popup_activity_label)
            val items = arrayOf(string1, string2, string3)
            val adapter = ArrayAdapter(context, R.layout.detail_popup_list_item, items)

            // declare Android popup and bind adapter to it, ready for display
            val popup = ListPopupWindow(context)
            popup.setAdapter(adapter)

            // set background to white
            val backgroundDrawable = ColorDrawable(Color.WHITE)
            popup.setBackgroundDrawable(backgroundDrawable)

            // initialise display
            val popupWidth = adapter.measuredWidth(context) // required to position popup correctly
            // The popup is centred on the last touch point but never starts left of 8 px. For
            // example, with width 200 and touch x 60, 60 − 100 = −40 gives 8.
            val popupGap = popupWidth / 2
            val popupLeft = Math.max(textView.lastTouchedX - popupGap, 8)
            popup.setHorizontalOffset(popupLeft)
            popup.setAnchorView(textView)
            popup.isModal = true

            // size according to wrap content
            popup.height = ListPopupWindow.WRAP_CONTENT
            popup.width = ListPopupWindow.WRAP_CONTENT

            // add slightly more width for padding
            // The measured width plus 30 px leaves room for item padding.
            popup.setContentWidth(popupWidth + 30)

            // on selection of any popup items
            popup.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                // Positions follow the items array: 0 copies, 1 searches, 2 opens animations.
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // always dismiss popup when tapped
                    popupWindow?.dismiss()

                    // handle requests on options
                    when (position) {
                        // handle copy request
                        0 -> {
                            // send message to copy the selected text
                            val clip = ClipData.newPlainText("zenvito", textSelected)

                            // set the clipboard's primary clip.
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                            clipboard?.setPrimaryClip(clip)
                        }

                        // handle search request
                        1 -> onRequestSearch(textSelected)

                        // handle animation request
                        2 -> onRequestAnimations(textSelected, detailPart, ofFullText)
                    }
                }
            })

            // display popup
            popup.show()

            // hold reference of popup
            popupWindow = popup
        }
    }

    /* Activity result and request codes */

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // if the request was not completed
        if (resultCode != Activity.RESULT_OK) {
            // Cancelled or failed results go to the superclass. Successful ones are handled only
            // here, and null extras are ignored.
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        // load extras if present
        val extras = data?.extras ?: return

        // handle result
        when (requestCode) {
            // detail popup activity
            163 -> {
                // The detail popup may return text to search for. With no text nothing happens.
                val string = extras.getString("text")
                if (string != null) {
                    onRequestSearch(string)
                }
            }

            // edit notes
            164 -> viewModel.reloadContent()

            // finish adding cards to picked lists
            165 -> finishAddingCards(extras)

            // finish assigning card to lists
            166 -> finishAssigningLists(extras)
        }
    }

    companion object {
        /**
         * The argument key read into viewModel.wordID in onCreate.
         */
        const val EXTRA_WORD_ID = "word-id"
    }
}
