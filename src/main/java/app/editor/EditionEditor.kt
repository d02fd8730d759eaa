/*
 * Lets the user type an edition name for the edition field. A text watcher enables the host
 * fragment's done action only while the field holds text. `buildState` then copies the typed text
 * into a new request's title.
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

class EditionEditor(
    context: Context,
    fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>
) : ContributeEditor(context, fragmentWeakRef, MovieField.EDITION) {
    
    /**
     * Null until `bindView` finds the view, so `buildState` depends on `bindView` having run
     * first.
     */
    private var editText: EditText? = null
    
    override fun getLayoutId(): Int = R.layout.contribute_edition
    
    override fun bindView(view: View) {
        editText = view.findViewById(R.id.edition)
        
        editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // The fragment is held weakly, so `?.` skips the update if the fragment has been
            // collected. Clearing the field, for example deleting the last character, disables
            // done again.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val fragment = fragmentRef.get()
                if (s.isEmpty()) {
                    fragment?.setDoneMenuEnabled(false)
                } else {
                    fragment?.setDoneMenuEnabled(true)
                }
            }
            override fun afterTextChanged(s: Editable) {}
        })
        
        // Focusing the field on bind lets the user start typing at once.
        editText?.requestFocus()
    }
    
    override fun buildState(): AddMissingDataRequest {
        val request = AddMissingDataRequest()
        // The text is read when `buildState` is called, so the request carries whatever the field
        // holds at that moment.
        val editionName = editText?.text.toString()
        request.title = editionName
        return request
    }
}
