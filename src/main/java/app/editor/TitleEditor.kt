/*
 * Edits a movie's title and sort title together for a contribution request. bindView attaches one
 * watcher to each field. Each watcher disables Done when its own field empties, and enables it
 * only if the other field also has text. buildState sends the title in the request's title and the
 * sort title in its sourceName.
 */
package app.editor

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import dk.alvelor.mymovies3forandroidfree.R
import app.model.MovieField
import app.contribute.AddMissingDataRequest
import app.contribute.AddMissingDataFieldFragment
import java.lang.ref.WeakReference

class TitleEditor(
    context: Context, fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>
) : ContributeEditor(context, fragmentWeakRef, MovieField.TITLE) {
    private var titleInput: EditText? = null
    private var sortTitleInput: EditText? = null

    override fun getLayoutId(): Int {
        return dk.alvelor.mymovies3forandroidfree.R.layout.contribute_title
    }

    override fun buildState(): AddMissingDataRequest {
        val state = AddMissingDataRequest()
        state.title = titleInput?.text.toString()
        state.sourceName = sortTitleInput?.text.toString()
        return state
    }

    override fun bindView(editorView: View) {
        titleInput = editorView.findViewById(R.id.title)
        titleInput?.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Typing into the title while the sort title is still empty makes no call at all,
                // so Done keeps its current state. For example, title "A" with an empty sort title
                // leaves Done as it was until the sort title gets text.
                if (s.isEmpty()) {
                    fragmentRef.get()?.setDoneMenuEnabled(false)
                }
                else {
                    // Done is enabled only once both fields have text
                    if (!TextUtils.isEmpty(sortTitleInput?.text)) {
                        fragmentRef.get()?.setDoneMenuEnabled(true)
                    }
                }
            }
        })

        // sortTitleInput is assigned after the title watcher is registered. The watcher only reads
        // it on later edits, by which time this line has run.
        sortTitleInput = editorView.findViewById(dk.alvelor.mymovies3forandroidfree.R.id.sort_title)
        sortTitleInput?.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    fragmentRef.get()?.setDoneMenuEnabled(false)
                }
                else {
                    if (!TextUtils.isEmpty(titleInput?.text)) {
                        fragmentRef.get()?.setDoneMenuEnabled(true)
                    }
                }
            }
        })

        titleInput?.requestFocus()
    }
}
