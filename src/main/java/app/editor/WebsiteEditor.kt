/*
 * Collects a website address in one text field and sends it in the request's title field. When the
 * field exists, a watcher enables the fragment's Done menu for non-empty text and disables it for
 * empty text, and the field gets focus. buildState reads the text at the moment it is called.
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

class WebsiteEditor(
    context: Context,
    fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>
) : ContributeEditor(
    context,
    fragmentWeakRef,
    MovieField.WEBSITE
) {
    private var websiteInput: EditText? = null
    override fun getLayoutId(): Int = R.layout.contribute_website

    override fun buildState(): AddMissingDataRequest {
        val request = AddMissingDataRequest()
        request.title = websiteInput?.text.toString()
        return request
    }

    override fun bindView(editorView: View) {
        websiteInput = editorView.findViewById(R.id.website)
        // With this null check, a layout without the website view binds without error, but then no
        // watcher is attached and Done is never toggled from this editor.
        if (websiteInput != null) {
            websiteInput?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                // Only emptiness is checked; the text is not validated as an address here.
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
        websiteInput?.requestFocus()
    }
}
