/*
 * Collects a movie's revenue as free text for a contribution request. bindView binds the input,
 * and a watcher enables Done only while the field is non-empty. buildState copies the text as
 * typed into the request's title.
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

class RevenueEditor(
    context: Context, fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>
) : ContributeEditor(context, fragmentWeakRef, MovieField.REVENUE) {
    private var revenueInput: EditText? = null

    override fun getLayoutId(): Int {
        return R.layout.contribute_revenue
    }

    override fun buildState(): AddMissingDataRequest {
        val state = AddMissingDataRequest()
        // No number parsing or checking happens here; the text is sent unchanged.
        state.title = revenueInput?.text.toString()
        return state
    }

    override fun bindView(editorView: View) {
        revenueInput = editorView.findViewById(R.id.revenue)
        revenueInput?.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // s is the field's whole current text, so clearing it turns Done off again. If the
                // fragment is gone, the weak reference yields null and nothing changes.
                if (s.isEmpty()) {
                    fragmentRef.get()?.setDoneMenuEnabled(false)
                }
                else {
                    fragmentRef.get()?.setDoneMenuEnabled(true)
                }
            }
        })
        revenueInput?.requestFocus()
    }
}
