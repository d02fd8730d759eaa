/*
 * Edits the budget field with one text input. bindView finds the input, focuses it and makes the
 * done action follow whether it holds any text. buildState then copies that text into a fresh
 * request.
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

class BudgetEditor(context: Context, fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>) : ContributeEditor(context, fragmentWeakRef, MovieField.BUDGET) {

    private var budgetInput: EditText? = null

    /**
     * Reads the input set by bindView, so bindView has to run first. The raw text goes into the
     * request's title field and is not parsed as a number.
     */
    override fun buildState(): AddMissingDataRequest {
        val state = AddMissingDataRequest()
        state.title = budgetInput?.text.toString()
        return state
    }

    override fun getLayoutId(): Int = R.layout.contribute_budget

    override fun bindView(editorView: View) {
        budgetInput = editorView.findViewById(R.id.budget)
        budgetInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The done action is only available while a budget is entered
                if (s.isEmpty()) {
                    fragmentRef.get()?.setDoneMenuEnabled(false)
                } else {
                    fragmentRef.get()?.setDoneMenuEnabled(true)
                }
            }
        })
        // Focuses the input once binding ends so typing can start at once.
        budgetInput?.requestFocus()
    }
}
