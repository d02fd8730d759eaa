/*
 * Builds the type labels for the type editor off the main thread, starting from the video format
 * labels. Series types and then distinct movie types are added when not already present. Each
 * source is skipped when its second element holds error text. The list is shown only while the
 * activity and fragment remain usable.
 */
package app.types

import android.os.AsyncTask
import android.text.TextUtils
import android.view.View
import app.database.MovieDatabase
import app.model.VideoFormat
import app.typeeditor.TypeEditorFragment
import java.lang.ref.WeakReference

class TypesLoadTask(private val fragmentRef: WeakReference<TypeEditorFragment>) : AsyncTask<Void?, Void?, ArrayList<String>>() {

    override fun doInBackground(vararg params: Void?): ArrayList<String> {
        val types = ArrayList<String>()
        types.addAll(VideoFormat.getLabels())

        val seriesTypesResult = MovieDatabase.seriesTypes
        if (TextUtils.isEmpty(seriesTypesResult.second)) {
            for (type in seriesTypesResult.first) {
                if (!types.contains(type)) {
                    // Inserting at index 0 reverses the order: series types A then B end up as B,
                    // A ahead of the format labels, and movie types go in front of those.
                    types.add(0, type)
                }
            }
        }

        val movieTypesResult = MovieDatabase.distinctMovieTypes
        if (TextUtils.isEmpty(movieTypesResult.second)) {
            for (type in movieTypesResult.first) {
                if (!types.contains(type)) {
                    types.add(0, type)
                }
            }
        }

        return types
    }

    override fun onPostExecute(types: ArrayList<String>) {
        super.onPostExecute(types)
        // The task reference is cleared before the activity checks, so it is released even when
        // the types are not shown.
        fragmentRef.get()?.setLoadTask(null)
        val activity = fragmentRef.get()?.activity
        if (activity != null
                && !activity.isFinishing && fragmentRef.get()?.isUnusable == false) {
            fragmentRef.get()?.showTypes(types)
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
        fragmentRef.get()?.recyclerView?.visibility = View.GONE
        fragmentRef.get()?.progressBar?.visibility = View.VISIBLE
    }
}
