/*
 * Editor for the cast field that supplies its own layout but reads nothing from it.
 */
package app.editor

import android.content.Context
import android.view.View
import app.contribute.AddMissingDataFieldFragment
import app.contribute.AddMissingDataRequest
import app.model.MovieField
import dk.alvelor.mymovies3forandroidfree.R
import java.lang.ref.WeakReference

class CastEditor(context: Context, fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>) : ContributeEditor(context, fragmentWeakRef, MovieField.CAST) {

    /**
     * Returns a request with no fields set, because this editor keeps no view state to copy.
     */
    override fun buildState(): AddMissingDataRequest {
        val state = AddMissingDataRequest()
        return state
    }

    override fun getLayoutId(): Int = R.layout.contribute_cast

    override fun bindView(editorView: View) {
    }
}
