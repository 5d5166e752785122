/*
 * Describes one hanzi's decomposition record: the entries it appears in, its components and how
 * they are arranged, and its level, frequency and radical data.
 */
package com.quanetia.zenvito.shared.model

data class HanziDecomposition(
        val character: String,
        val wordIDs: List<Int>,
        val layout: Layout,
        val parts: List<String>,
        val hskLevel: Int,
        val frequencyRank: Int,
        val radical: String,
        val youTubeID: String?) {

    /**
     * Each layout is identified by the string in a decomposition line's layout column, which
     * fromString matches exactly.
     */
    enum class Layout(val representation: String) {
        CONTAINED_BOTTOM("\u2FF5"),
        CONTAINED_BOTTOM_LEFT("\u2FF9"),
        CONTAINED_BOTTOM_RIGHT("\u2FF8"),
        CONTAINED_CENTERED("\u2FF4"),
        CONTAINED_RIGHT("\u2FF7"),
        CONTAINED_TOP("\u2FF6"),
        CONTAINED_TOP_RIGHT("\u2FFA"),
        DOUBLE_CONTAINED("\u56DE"),
        DOUBLE_HORIZONTAL("\u5405"),
        DOUBLE_VERTICAL("\u5415"),
        QUADRUPLE("\u53D5"),
        SINGLE("\u4E00"),
        SPLIT_THRICE_VERTICAL("\u2FF3"),
        SPLIT_TWICE_HORIZONTAL("\u2FF0"),
        SPLIT_TWICE_VERTICAL("\u2FF1"),
        SUPERPOSITION("+"),
        TRIPLE_HORIZONTAL("\u5F3C"),
        TRIPLE_VERTICAL_ONE_THEN_TWO("\u54C1"),
        TRIPLE_VERTICAL_TWO_THEN_ONE("\u5492"),
        VERTICAL_WITH_COVER("\u5196")
    }

    /**
     * Empty, but lets fromString be declared as an extension that is called as
     * HanziDecomposition.fromString.
     */
    companion object
}
