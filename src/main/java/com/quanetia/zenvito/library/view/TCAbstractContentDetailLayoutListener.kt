package com.quanetia.zenvito.library.view

interface TCAbstractContentDetailLayoutListener {
    fun onDetailLayoutRequestedSearch(layout: TCAbstractContentDetailLayout, query: String)

    /**
     * detailPart tells which text was long-pressed: 0 the Chinese, 2 the romanisation, 3 the
     * translation.
     */
    fun onDetailLayoutHighlightedText(layout: TCAbstractContentDetailLayout, textView: TCEnhancedTextView,
                                      textSelected: String, ofFullText: String, detailPart: Int)
}
