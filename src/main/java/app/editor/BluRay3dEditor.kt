/*
 * Edits the Blu-ray 3D flag through a single checkbox whose state is sent as the string "True" or
 * "False" in the request title, with the done menu enabled only while the box is ticked.
 */
package app.editor

import android.content.Context
import android.view.View
import android.widget.CheckBox
import app.contribute.AddMissingDataFieldFragment
import app.contribute.AddMissingDataRequest
import app.model.MovieField
import dk.alvelor.mymovies3forandroidfree.R
import java.lang.ref.WeakReference

class BluRay3dEditor(context: Context, fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>) : ContributeEditor(context, fragmentWeakRef, MovieField.IS_BLU_RAY_3D) {
    private var checkBox : CheckBox? = null

    override fun buildState(): AddMissingDataRequest  {
        return AddMissingDataRequest().apply {
            // Before bindView the checkbox is null, which also yields "False".
            title = if (checkBox?.isChecked == true) "True" else "False"
        }
    }

    override fun getLayoutId(): Int = R.layout.contribute_is_blu_ray_3d

    override fun bindView(editorView: View) {
        checkBox = editorView.findViewById<CheckBox>(R.id.is_blu_ray_3d)
        checkBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked){
                fragmentRef.get()?.setDoneMenuEnabled(true)
            }else{
                fragmentRef.get()?.setDoneMenuEnabled(false)
            }
        }
    }
}
