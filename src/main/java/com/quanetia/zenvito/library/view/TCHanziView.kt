/*
 * Draws one character, scaling its 100-unit stroke paths to the view's smaller side, or as centred
 * text when there are no strokes. startAnimating runs strokesShown from 0 up to the stroke count
 * and redraws on each frame. onDraw paints strokes below that value black and the rest grey.
 */
package com.quanetia.zenvito.library.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.animation.LinearInterpolator

/**
 * Draws a character from its strokes (or, without strokes, as text) and writes it stroke by
 * stroke on startAnimating; speed 1 is slow, higher is faster.
 */
class TCHanziView(context: Context, val animation: TCHanziAnimation, private val speed: Int) : android.view.View(context) {

    /** Strokes written so far; all of them when not animating. */
    var strokesShown: Float = animation.strokes.size.toFloat()
        private set

    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 8f; color = Color.LTGRAY; strokeCap = Paint.Cap.ROUND }
    private val strokePaint = Paint(outlinePaint).apply { color = Color.BLACK }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textAlign = Paint.Align.CENTER }

    fun startAnimating() {
        val strokeCount = animation.strokes.size
        if (strokeCount == 0) return
        ValueAnimator.ofFloat(0f, strokeCount.toFloat()).apply {
            // Speed is held to at least 1, so 5 strokes at speed 2 take 5 × 1200 / 2 = 3000 ms.
            duration = strokeCount * 1200L / speed.coerceAtLeast(1)
            interpolator = LinearInterpolator()
            addUpdateListener {
                strokesShown = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = minOf(width, height).toFloat()
        if (animation.strokes.isEmpty()) {
            textPaint.textSize = size * 0.8f
            // The baseline sits 0.3 of the size below the centre, so the glyph, sized at 0.8 of
            // the size, appears roughly centred.
            canvas.drawText(animation.hanziResult.character, width / 2f, height / 2f + size * 0.3f, textPaint)
            return
        }
        canvas.save()
        canvas.scale(size / 100f, size / 100f)
        // A stroke turns black as soon as the value passes its index: at 2.4, strokes 0, 1 and 2
        // are black.
        animation.strokes.forEachIndexed { index, stroke ->
            canvas.drawPath(stroke, if (index < strokesShown) strokePaint else outlinePaint)
        }
        canvas.restore()
    }
}
