/*
 * Provides the editor for the discs field: it supplies the contribute_discs layout, and buildState
 * returns a new AddMissingDataRequest without setting any of its fields, so the request carries no
 * entered value.
 */
package app.editor

import android.content.Context
import android.view.View
import app.contribute.AddMissingDataFieldFragment
import app.contribute.AddMissingDataRequest
import app.model.MovieField
import dk.alvelor.mymovies3forandroidfree.R
import java.lang.ref.WeakReference

class DiscsView(context: Context, fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>) :
        ContributeEditor(context, fragmentWeakRef, MovieField.DISCS) {

    override fun buildState(): AddMissingDataRequest {
        return AddMissingDataRequest()
    }


    override fun getLayoutId(): Int {
            return R.layout.contribute_discs
        }

    override fun bindView(editorView: View) {
        TODO("Not yet implemented")
    }
}
