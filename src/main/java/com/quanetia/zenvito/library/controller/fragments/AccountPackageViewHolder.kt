/*
 * Groups one package's product ID with its container view and price text view, plus three text
 * resource IDs for time, lists and bonus.
 */
package com.quanetia.zenvito.library.controller.fragments

import android.view.ViewGroup
import android.widget.TextView

internal data class AccountPackageViewHolder(
        val productId: String,
        val parentLayout: ViewGroup,
        val priceTextView: TextView,
        val timeTextResId: Int,
        val listsTextResId: Int,
        val bonusTextResId: Int
)
