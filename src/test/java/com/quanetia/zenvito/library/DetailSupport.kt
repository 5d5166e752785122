/*
 * Opens the word detail screen under Robolectric and reads what it shows as text. DetailScreen
 * passes the word ID and related IDs as intent extras. Its pager, fragment and view are looked up
 * again on every read, so they follow whichever page is resumed at that moment. The top-level
 * helpers walk the view tree in preorder, filter it by type and join the visible texts below a
 * view.
 */
package com.quanetia.zenvito.library

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.quanetia.zenvito.library.controller.ContentDetailFragment
import com.quanetia.zenvito.library.controller.ContentDetailPagerActivity
import com.quanetia.zenvito.library.view.TCAbstractContentDetailLayout
import com.quanetia.zenvito.waitFor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** The detail screen as ContentDetailPagerActivity.startDetailsActivity opens it. */
class DetailScreen(wordID: Int, related: IntArray = intArrayOf()) {
    val controller = Robolectric.buildActivity(ContentDetailPagerActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ContentDetailPagerActivity::class.java)
            .putExtra(ContentDetailPagerActivity.EXTRA_WORD_ID, wordID)
            .putExtra(ContentDetailPagerActivity.EXTRA_RELATED_WORD_IDS, related)).setup()

    val activity: ContentDetailPagerActivity get() = controller.get()

    val pager: ViewPager get() = all<ViewPager>(activity.window.decorView).first()

    val fragment: ContentDetailFragment
        get() = activity.supportFragmentManager.fragments.filterIsInstance<ContentDetailFragment>().first { it.isResumed }

    val view: View get() = fragment.requireView()

    fun <T : View> find(id: Int): T = view.findViewById(id)

    /** The texts of the detail rows in a section, once it has been filled. */
    fun rows(id: Int): List<String> = all<TCAbstractContentDetailLayout>(find(id)).map { text(it) }

    fun waitForRows(id: Int): List<String> {
        waitFor("rows") { rows(id).isNotEmpty() }
        return rows(id)
    }
}

/**
 * Preorder: a root with children A (holding B) and C gives root, A, B, C.
 */
fun descendants(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { descendants(root.getChildAt(it)) } else emptyList()

inline fun <reified T : View> all(root: View): List<T> = descendants(root).filterIsInstance<T>()

/**
 * True when every view from this one up to, but not counting, root is VISIBLE; a parent chain that
 * ends without meeting root gives false.
 */
private fun visibleWithin(view: View, root: View): Boolean =
    (view === root || view.visibility == View.VISIBLE) && (view === root || (view.parent as? View)?.let { visibleWithin(it, root) } ?: false)

/** The texts shown below a view (whether or not the view itself is shown), joined by " | ". */
fun text(root: View): String = all<TextView>(root).filter { visibleWithin(it, root) || it === root }
    .map { it.text.toString() }.filter { it.isNotEmpty() }.joinToString(" | ")
