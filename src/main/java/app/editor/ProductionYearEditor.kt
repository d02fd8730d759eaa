/*
 * Edits the production year as free text and returns it unchanged as the request title, enabling
 * the done menu while the field is non-empty.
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

class ProductionYearEditor : ContributeEditor {

    private var newYear: EditText? = null

    constructor(context: Context, fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>) : super(context, fragmentWeakRef, MovieField.PRODUCTION_YEAR)

    override fun getLayoutId(): Int = R.layout.contribute_production_year

    override fun bindView(view: View) {
        newYear = view.findViewById(R.id.production_year)
        newYear?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Only emptiness is checked here, not the content of the text. The done menu state
            // isn't touched until the first edit, so focusing the field alone changes nothing.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    fragmentRef.get()?.setDoneMenuEnabled(false)
                } else {
                    fragmentRef.get()?.setDoneMenuEnabled(true)
                }
            }
            override fun afterTextChanged(s: Editable) {}
        })
        newYear?.requestFocus()
    }

    override fun buildState(): AddMissingDataRequest {
        val result = AddMissingDataRequest()
        // The field text goes into title as typed, with no trimming or parsing.
        result.title = newYear?.text.toString()
        return result
    }
}
