/*
 * Lists words or groups of cards in a scrolling column, set up by intent extras: either a
 * dictionary search on the given text or a group to browse. A card group shows a row back to its
 * parent, then its sub-groups, then its cards; other groups show their words from the dictionary.
 * In picker use, sub-groups become check boxes collected in checkedGroups. The action button
 * returns those groups together with the content IDs the caller passed in. When allowed, tapping a
 * word opens the detail pager over all words in the current list.
 */
package com.quanetia.zenvito.library.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.quanetia.zenvito.library.R
import com.quanetia.zenvito.library.android.TCBundle
import com.quanetia.zenvito.platform.TCPlatformContext
import com.quanetia.zenvito.shared.model.TCAbstractContent
import com.quanetia.zenvito.shared.model.TCCardStore
import com.quanetia.zenvito.shared.model.TCContentGroup
import com.quanetia.zenvito.shared.model.TCDictionaryStore
import com.quanetia.zenvito.shared.model.TCFileBackedStore

/**
 * Browses a content group (its sub-groups, then its words) or dictionary search results. As the
 * Picker it lets groups be checked and returns them with the words it was given.
 */
open class TCBrowserActivity : AppCompatActivity(), TCPlatformContext {

    /**
     * Adds nothing of its own; picking is switched on by the extras, not by this class.
     */
    class Picker : TCBrowserActivity()

    private lateinit var rows: LinearLayout
    /**
     * Starts with the groups the caller passed as checked and changes as check boxes are toggled.
     * Membership tests use the group's equals.
     */
    private val checkedGroups = ArrayList<TCContentGroup>()

    override fun getAndroidContext(): Context = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getStringExtra("picket-title")?.let { title = it }
        checkedGroups.addAll(intent.extras?.let { TCBundle.getContentGroups(it, "picker-checked-groups") } ?: emptyList())

        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        intent.getStringExtra("picker-tip")?.let { tip -> layout.addView(TextView(this).apply { text = tip }) }

        val searchField = EditText(this).apply {
            setHint(R.string.browser_search_hint)
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setText(intent.getStringExtra(Intent.EXTRA_TEXT))
            visibility = if (intent.getBooleanExtra("search-field-visible", false)) View.VISIBLE else View.GONE
            setOnEditorActionListener { view, _, _ -> search(view.text.toString()); true }
        }
        layout.addView(searchField)

        rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        layout.addView(ScrollView(this).apply { addView(rows) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        intent.getStringExtra("picker-action-title")?.let { actionTitle ->
            layout.addView(Button(this).apply {
                text = actionTitle
                setOnClickListener { finishPicking() }
            })
        }
        setContentView(layout)

        // With no search requested and no group extra, the list stays empty.
        if (intent.getBooleanExtra("start-search", false)) {
            search(searchField.text.toString())
        } else {
            TCBundle.getContentGroup(intent.getBundleExtra("group"))?.let { showGroup(it) }
        }
    }

    private fun finishPicking() {
        setResult(Activity.RESULT_OK, Intent()
                .putExtra("picker-content-ids", intent.getIntArrayExtra("picker-content-ids"))
                .putExtra("picker-checked-groups", TCBundle.contentGroupsAsExtra(checkedGroups)))
        finish()
    }

    private fun search(query: String) {
        TCDictionaryStore.getShared(this).searchAsync(query, 0, false, null, object : TCFileBackedStore.ContentsHandler {
            override fun onComplete(contents: MutableList<TCAbstractContent>) {
                // Old rows stay until the results arrive and are cleared only then, so a slow
                // search leaves the previous list on screen.
                rows.removeAllViews()
                addContentRows(contents)
            }
        })
    }

    private fun showGroup(group: TCContentGroup) {
        rows.removeAllViews()
        val cardStore = TCCardStore.getShared(this)
        // Groups from any other store have no sub-groups here and list their words by ID from the
        // dictionary.
        if (group.storeType != TCContentGroup.STORE_CARDS) {
            addContentRows(TCDictionaryStore.getShared(this).getContentsWithIDs(group.contentIDs))
            return
        }

        cardStore.getParentOfGroup(group)?.let { parent ->
            addRow(TextView(this).apply { text = "‹ " + parent.name; setOnClickListener { showGroup(parent) } })
        }
        // Sub-groups are checkable only when the behaviours array contains 1.
        val checkable = intent.getIntArrayExtra("picker-checkable-group-behaviours")?.contains(1) == true
        for (subgroup in cardStore.getSubgroups(group)) {
            val row = LinearLayout(this)
            row.addView(if (checkable) CheckBox(this).apply {
                text = subgroup.name
                isChecked = subgroup in checkedGroups
                // Each box closes over its own subgroup, so toggling it adds or removes exactly
                // that group.
                setOnCheckedChangeListener { _, checked -> if (checked) checkedGroups.add(subgroup) else checkedGroups.remove(subgroup) }
            } else TextView(this).apply { text = subgroup.name; setOnClickListener { showGroup(subgroup) } },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // The check box takes the tap, so an extra arrow is needed to open a sub-group. The
            // arrow appears only when that sub-group has sub-groups of its own.
            if (checkable && cardStore.getSubgroups(subgroup).isNotEmpty()) {
                row.addView(TextView(this).apply { text = " › "; setOnClickListener { showGroup(subgroup) } })
            }
            addRow(row)
        }
        addContentRows(cardStore.getCardsInGroup(group))
    }

    private fun addContentRows(contents: List<TCAbstractContent>) {
        // Without this extra the rows show text only and ignore taps.
        val selectable = intent.getBooleanExtra("pickers-selectable-contents", false)
        // All listed IDs go to the detail pager, so it can swipe through the same list, opening on
        // the tapped word.
        val wordIDs = contents.map { it.wordID }.toIntArray()
        for (content in contents) {
            addRow(TextView(this).apply {
                text = listOfNotNull(content.chineseSimplified, content.pinyin, content.translation).joinToString("  ")
                if (selectable) {
                    setOnClickListener { ContentDetailPagerActivity.startDetailsActivity(this@TCBrowserActivity, content.wordID, wordIDs, null) }
                }
            })
        }
    }

    private fun addRow(view: View) {
        view.setPadding(16, 16, 16, 16)
        rows.addView(view)
    }
}
