/*
 * Collects a movie's tagline for a contribution request. bindView attaches a watcher that keeps
 * Done enabled exactly while the tagline field has text, and gives that field focus. buildState
 * then places the typed text, unchanged, in the request's title.
 */
package app.editor

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import dk.alvelor.mymovies3forandroidfree.R
import app.model.MovieField
import app.contribute.AddMissingDataRequest
import app.contribute.AddMissingDataFieldFragment
import java.lang.ref.WeakReference

class TaglineEditor(
    context: Context, fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>
) : ContributeEditor(context, fragmentWeakRef, MovieField.TAGLINE) {
    private var taglineInput: EditText? = null

    override fun getLayoutId(): Int {
        return R.layout.contribute_tagline
    }

    override fun buildState(): AddMissingDataRequest {
        val state = AddMissingDataRequest()
        state.title = taglineInput?.text.toString()
        return state
    }

    override fun bindView(editorView: View) {
        // Must run before buildState, which reads taglineInput.
        taglineInput = editorView.findViewById(R.id.tagline)
        taglineInput?.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Checked against the full text on every edit, so deleting the last character
                // turns Done off.
                if (s.isEmpty()) {
                    fragmentRef.get()?.setDoneMenuEnabled(false)
                } else {
                    fragmentRef.get()?.setDoneMenuEnabled(true)
                }
            }
        })
        taglineInput?.requestFocus()
    }
}
