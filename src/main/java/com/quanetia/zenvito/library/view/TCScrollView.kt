package com.quanetia.zenvito.library.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

/**
 * A scroll view that, while disableTouchEncompassing is set, leaves touches to its children.
 */
class TCScrollView(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs) {

    var disableTouchEncompassing = false

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return !disableTouchEncompassing && super.onInterceptTouchEvent(event)
    }
}
