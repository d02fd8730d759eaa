/*
 * Collects a YouTube trailer id in one text field and sends it in the request's title field, like
 * the other single-text editors. When the field exists, a watcher enables the fragment's Done menu
 * for non-empty text and disables it for empty text, and the field gets focus. buildState reads
 * the text at the moment it is called.
 */
package app.editor

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import app.contribute.AddMissingDataFieldFragment
import app.contribute.AddMissingDataRequest
import app.model.MovieField
import dk.alvelor.mymovies3forandroidfree.R
import java.lang.ref.WeakReference

class YoutubeTrailerEditor(
    context: Context,
    fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>
) : ContributeEditor(
    context,
    fragmentWeakRef,
    MovieField.YOUTUBE_TRAILER_ID
) {
    private var youtubeTrailerInput: EditText? = null
    override fun getLayoutId(): Int = R.layout.contribute_youtube_trailer_id

    override fun buildState(): AddMissingDataRequest {
        val request = AddMissingDataRequest()
        // The trailer id goes into title; the request has no field of its own for it here.
        request.title = youtubeTrailerInput?.text.toString()
        return request
    }

    override fun bindView(editorView: View) {
        youtubeTrailerInput = editorView.findViewById(R.id.youtube_trailer_id)
        // With this null check, a layout without the trailer view binds without error, but then no
        // watcher is attached and Done is never toggled from this editor.
        if (youtubeTrailerInput != null) {
            youtubeTrailerInput?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                // Only emptiness is checked; the id's length and characters are not validated
                // here.
                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                    if (charSequence.isEmpty()) {
                        fragmentRef.get()?.setDoneMenuEnabled(false)
                    } else {
                        fragmentRef.get()?.setDoneMenuEnabled(true)
                    }
                }

                override fun afterTextChanged(s: Editable) {}

            })
        }
        youtubeTrailerInput?.requestFocus()
    }
}
