/*
 * Collects a running time as free text in one field and sends it in the request's title field.
 * bindView focuses the field, and each text change enables the fragment's Done menu for non-empty
 * text and disables it for empty text. buildState reads the field's text at the moment it is
 * called.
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

class RunningTimeEditor(
    context: Context,
    fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>
) : ContributeEditor(
    context,
    fragmentWeakRef,
    MovieField.RUNNING_TIME
) {
    private var runningTimeInput: EditText? = null
    override fun getLayoutId(): Int = R.layout.contribute_running_time

    override fun buildState(): AddMissingDataRequest {
        val request = AddMissingDataRequest()
        request.title = runningTimeInput?.text.toString()
        return request
    }

    override fun bindView(editorView: View) {
        // The cast throws if the view with this id is missing or is not an EditText.
        runningTimeInput = editorView.findViewById<View>(R.id.running_time) as EditText
        runningTimeInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // This listener checks only for emptiness, not whether the text is a number; any
            // character enables Done.
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                if (charSequence.isEmpty()) {
                    fragmentRef.get()?.setDoneMenuEnabled(false)
                } else {
                    fragmentRef.get()?.setDoneMenuEnabled(true)
                }
            }

            override fun afterTextChanged(s: Editable) {}

        })
        runningTimeInput?.requestFocus()
    }
}
