package com.quanetia.zenvito.library.view

import android.content.Context
import android.util.AttributeSet
import android.widget.RadioButton
import android.widget.RadioGroup

/**
 * A radio button that, once made toggleable, unchecks its group when tapped while checked.
 */
class TCTogglingRadioButton(context: Context, attrs: AttributeSet?) : RadioButton(context, attrs) {

    private var toggleable = false

    fun setToggleable(toggleable: Boolean) {
        this.toggleable = toggleable
    }

    override fun toggle() {
        if (toggleable && isChecked) {
            (parent as? RadioGroup)?.clearCheck() ?: run { isChecked = false }
        } else {
            super.toggle()
        }
    }
}
