package com.quanetia.zenvito.library.view

import android.content.Context
import android.graphics.Path
import com.quanetia.zenvito.shared.model.TCHanziResult

/**
 * The strokes of a character as paths on a 100 by 100 square, in writing order.
 */
class TCHanziAnimation(context: Context, val hanziResult: TCHanziResult, val characterMode: Int) {

    val strokes: List<Path> = hanziResult.strokes.map { points ->
        Path().apply {
            moveTo(points[0], points[1])
            for (i in 2 until points.size step 2) {
                lineTo(points[i], points[i + 1])
            }
        }
    }
}
