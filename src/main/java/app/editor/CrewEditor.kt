/*
 * Editor for the crew field: it shows the contribute_crew layout but binds no views and always
 * returns an empty request, so it never toggles the Done menu itself.
 */
package app.editor

import android.content.Context
import android.view.View
import app.contribute.AddMissingDataFieldFragment
import app.contribute.AddMissingDataRequest
import app.model.MovieField
import dk.alvelor.mymovies3forandroidfree.R
import java.lang.ref.WeakReference

class CrewEditor(
    context: Context,
    fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>
) : ContributeEditor(
    context, fragmentWeakRef,
    MovieField.CREW
) {
    override fun getLayoutId(): Int = R.layout.contribute_crew
    override fun bindView(editorView: View) {}

    override fun buildState(): AddMissingDataRequest {
        val request = AddMissingDataRequest()
        return request
    }
}
