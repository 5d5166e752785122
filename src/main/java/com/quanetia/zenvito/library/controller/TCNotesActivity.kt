/*
 * Shows an editor holding one card's notes and a save button. Saving writes the text into the
 * card, updates it through the card store and returns RESULT_OK with the same wordID.
 */
package com.quanetia.zenvito.library.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import com.quanetia.zenvito.library.R
import com.quanetia.zenvito.platform.TCPlatformContext
import com.quanetia.zenvito.shared.model.TCCardStore

/**
 * Edits the notes of the card with the extra "wordID"; saving returns RESULT_OK.
 */
class TCNotesActivity : FragmentActivity(), TCPlatformContext {

    override fun getAndroidContext(): Context = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val wordID = intent.getIntExtra("wordID", 0)
        val cardStore = TCCardStore.getShared(this)
        // An unknown or missing wordID, which reads as 0, closes the activity before any view is
        // set and leaves the result as cancelled.
        val card = cardStore.getCard(wordID) ?: return finish()

        val notes = EditText(this).apply { setText(card.notes) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(notes)
            addView(Button(this@TCNotesActivity).apply {
                setText(R.string.common_save)
                setOnClickListener {
                    // Nothing is written until save is tapped; leaving any other way discards the
                    // edit.
                    card.notes = notes.text.toString()
                    cardStore.updateCard(this@TCNotesActivity, card, true)
                    setResult(Activity.RESULT_OK, Intent().putExtra("wordID", wordID))
                    finish()
                }
            })
        })
    }
}
