/*
 * Runs in the background over every box set id stored in the local database, reporting progress to
 * the fragment before each one. For each id it fetches that box set's titles from the server,
 * stores the resulting disc by its server id, and records which contained item ids the database
 * lacks. onPostExecute then dismisses the progress dialog and either opens the import with both
 * maps or shows the returned error message in the activity.
 */
package boxset

import android.os.AsyncTask
import android.text.TextUtils
import app.boxsets.BoxSetsSettingsFragment
import api.request.ApiRequest
import api.request.ServiceCommand
import app.database.MovieDatabase
import app.model.Disc
import app.xml.GenericApiResponseParser
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap

class BoxSetTitlesTask(
    val fragmentWeakRef: WeakReference<BoxSetsSettingsFragment?>
): AsyncTask<Unit, Unit, String?>() {
    /**
     * Keyed by disc server id; a list is created only when that disc has at least one missing
     * item.
     */
    private val missingTitles: HashMap<String, ArrayList<String>> = hashMapOf()
    private val discs: HashMap<String, Disc> = hashMapOf()

    override fun doInBackground(vararg params: Unit): String? {
        val boxSetIds: MutableList<String> = MovieDatabase.instance.boxSetIds

        for ((i, boxSetId) in boxSetIds.withIndex()) {
            fragmentWeakRef.get()?.onSyncProgress(i, boxSetIds.size)

            val response = ApiRequest(ServiceCommand.GetTitlesInBoxSet).apply {
                addParam("titleid", boxSetId)
                get()
            }

            if (!response.hasError()) {
                return response.errorMessage
            }

            @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
            val disc: Disc = (response.responseHandler as GenericApiResponseParser<Disc>).result
            discs[disc.idOnServer] = disc

            for (item in disc.boxSet.items) {
                val existsResult = MovieDatabase.instance.checkDiscItemExists(item.idOnServer)
                existsResult.hasError()

                if (existsResult.value == false) {
                    missingTitles.getOrPut(disc.idOnServer) { arrayListOf() }.add(item.idOnServer)
                }
            }
        }
        // A null result means success, and onPostExecute treats null or empty as the cue to open
        // the import.
        return null
    }

    override fun onPostExecute(errorMessage: String?) {
        super.onPostExecute(errorMessage)

        fragmentWeakRef.get()?.dismissProgressDialog()

        if (TextUtils.isEmpty(errorMessage)) {
            fragmentWeakRef.get()?.openBoxSetsImport(discs, missingTitles)
        } else
            (fragmentWeakRef.get()?.activity as? MainBaseActivity)?.showErrorMessage(errorMessage!!)
    }
}
