/*
 * Small view helpers for the controller package. Private generic functions filter or remove a
 * ViewGroup's direct children by type, showIf toggles visibility, and measuredWidth sizes a list
 * from its adapter's widest item.
 */
package com.quanetia.zenvito.library.controller

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ListAdapter

private inline fun <reified T: View> getChildren(parent: ViewGroup): List<T> {

	val result = mutableListOf<T>()
	for (i in 0 until parent.childCount) {
		(parent.getChildAt(i) as? T)?.apply {
			result.add(this)
		}
	}
	return result
}

private inline fun <reified T: View> containsChild(parent: ViewGroup): Boolean {

	for (i in 0 until parent.childCount) {
		if (parent.getChildAt(i) is T) {
			return true
		}
	}
	return false
}

private inline fun <reified T: View> removeAllChildren(parent: ViewGroup) {

	// Children are collected first and removed afterwards, so removing them does not shift the
	// indices of a loop that is still running.
	val children = getChildren<T>(parent)
	for (child in children) {
		parent.removeView(child)
	}
}

fun View.showIf(condition: Boolean) {

	// False gives GONE rather than INVISIBLE, so the view takes no layout space.
	visibility = if (condition) View.VISIBLE else View.GONE
}

fun ListAdapter.measuredWidth(context: Context): Int {

	val mFakeParent = FrameLayout(context)
	val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
	val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
	var maxWidth = 0
	var itemView: View? = null
	val dataListWidth = ArrayList<Int>(10)
	for (position in 0 until this.count) {
		// The previous item view is passed back as convertView so the adapter can reuse it. Each
		// item is measured unconstrained inside a throwaway FrameLayout parent.
		itemView = getView(position, itemView, mFakeParent)
		itemView!!.measure(widthMeasureSpec, heightMeasureSpec)
		maxWidth = itemView.measuredWidth
		dataListWidth.add(maxWidth)
	}
	// The largest recorded width wins, and an empty adapter returns 0.
	return dataListWidth.maxOrNull() ?: 0
}
