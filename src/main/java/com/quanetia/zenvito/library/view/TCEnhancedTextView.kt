package com.quanetia.zenvito.library.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.widget.TextView

/**
 * A text view that remembers where it was last touched, so that a popup can open there.
 */
class TCEnhancedTextView(context: Context) : TextView(context) {

    var lastTouchedX: Int = 0

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        lastTouchedX = event.x.toInt()
        return super.onTouchEvent(event)
    }
}
