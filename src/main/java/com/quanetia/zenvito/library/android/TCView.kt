package com.quanetia.zenvito.library.android

import android.view.View
import android.widget.Button

object TCView {

    /** Disables the button for a second, so that a double tap does not act twice. */
    @JvmStatic
    fun disableTemporarily(button: Button) {
        button.isEnabled = false
        button.postDelayed({ button.isEnabled = true }, 1000)
    }

    /** Greys a view out and disables it. */
    @JvmStatic
    fun fadeDisable(view: View) {
        view.alpha = 0.3f
        view.isEnabled = false
    }
}
