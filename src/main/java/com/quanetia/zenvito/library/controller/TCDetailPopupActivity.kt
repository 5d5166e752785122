/*
 * Lists words one per row and returns the tapped row's word to the caller. Chinese words are first
 * looked up once for all their distinct characters. Each row then shows animated character views
 * followed by the pinyin at the same position. Without Chinese, rows show translations, or else
 * pinyins, as plain text.
 */
package com.quanetia.zenvito.library.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.quanetia.zenvito.library.view.TCHanziAnimation
import com.quanetia.zenvito.library.view.TCHanziView
import com.quanetia.zenvito.platform.TCPlatformContext
import com.quanetia.zenvito.shared.model.HanziIndex
import com.quanetia.zenvito.shared.model.TCHanziResult
import com.quanetia.zenvito.shared.model.TCUser

/**
 * Shows the selected words: Chinese ("chineses") with its pinyin ("pinyins") as animated
 * characters, or bare pinyins or translations. A tapped word is returned as the extra "text".
 */
class TCDetailPopupActivity : FragmentActivity(), TCPlatformContext {

    private lateinit var rows: LinearLayout

    override fun getAndroidContext(): Context = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply { addView(rows) })

        val chineses = intent.getStringArrayExtra("chineses")
        val pinyins = intent.getStringArrayExtra("pinyins") ?: arrayOf()
        if (chineses != null) {
            // Splits by code point so that characters outside the basic plane stay whole, and
            // drops repeats so each character is searched once: "你好你" gives 你 and 好.
            val characters = chineses.flatMap { word -> word.codePoints().toArray().map { String(Character.toChars(it)) } }.distinct()
            // Rows are added only when the search calls back, so the screen stays empty until
            // then. Pinyins are matched by position, and a missing one leaves that text blank.
            HanziIndex.shared.searchHanziAsync(characters, intent.getIntExtra("hanzi-mode", 0)) { results ->
                chineses.forEachIndexed { index, chinese -> addAnimatedRow(chinese, pinyins.getOrNull(index), results) }
            }
        } else {
            (intent.getStringArrayExtra("translations") ?: pinyins).forEach { word ->
                addRow(TextView(this).apply { text = word; textSize = 20f }, word)
            }
        }
    }

    private fun addAnimatedRow(chinese: String, pinyin: String?, results: List<TCHanziResult>) {
        val speed = TCUser.getShared(this).getAnimationSpeed()
        val row = LinearLayout(this)
        for (codePoint in chinese.codePoints().toArray()) {
            val character = String(Character.toChars(codePoint))
            // A character absent from the results gets a result built from the character alone.
            val result = results.firstOrNull { it.character == character } ?: TCHanziResult(character)
            val view = TCHanziView(this, TCHanziAnimation(this, result, 0), speed)
            row.addView(view, LinearLayout.LayoutParams(160, 160))
            // Each character starts its own animation at once, so all characters in a row are
            // written at the same time.
            view.startAnimating()
        }
        row.addView(TextView(this).apply { text = pinyin; textSize = 20f })
        addRow(row, chinese)
    }

    private fun addRow(row: View, text: String) {
        row.setPadding(16, 16, 16, 16)
        row.setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().putExtra("text", text))
            finish()
        }
        rows.addView(row)
    }
}
