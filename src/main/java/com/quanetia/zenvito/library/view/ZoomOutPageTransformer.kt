/*
 * Shrinks and fades ViewPager pages according to their offset from the centre, and hides pages
 * more than one page away.
 */
package com.quanetia.zenvito.library.view

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs
import kotlin.math.max

class ZoomOutPageTransformer : ViewPager.PageTransformer {
    override fun transformPage(view: View, position: Float) {
        val w = view.width
        val h = view.height
        when {
            position < -1 -> view.alpha = 0f
            position <= 1 -> {
                val scale = max(.99f, 1 - abs(position))
                val scaledDiff = (1 - scale) * h / 2
                val horMargin = (1 - scale) * w / 2
                view.translationX = if (position < 0) horMargin - scaledDiff / 2 else -horMargin + scaledDiff / 2
                view.scaleX = scale
                view.scaleY = scale
                // Maps the 0.99 to 1 scale onto 0.6 to 1 alpha. Position 0 gives alpha 1, and
                // position 0.005 gives scale 0.995 and alpha 0.8. Any offset beyond 0.01 gives
                // 0.6.
                view.alpha = (.6f + (scale - .99f) / (1 - .99f) * (1 - .6f))
            }
            else -> view.alpha = 0f
        }
    }
}
