package com.quanetia.zenvito.library.viewmodel

import android.text.SpannableStringBuilder
import android.text.Spanned

fun SpannableStringBuilder.appendCompat(text: CharSequence, what: Any): SpannableStringBuilder {
    append(text)
    // The span covers only the text just appended, from length minus text length up to the end.
    setSpan(what, length - text.length, length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return this
}
