/*
 * Looks up the full-size back cover for a server item on a background thread before the fragment
 * opens the description field. The value returned by getCoverUrl is kept in errorMessage, and any
 * text written into the StringBuffer becomes the task result. onPostExecute shows a non-empty
 * result as an error. Otherwise it hands the kept value to setBackCoverFilePath and then starts
 * the DESCRIPTION field.
 */
package app.contribute2

import android.os.AsyncTask
import android.text.TextUtils
import app.contribute.AddMissingDataListFragment
import app.database.MovieDatabase
import app.model.CoverInfo
import app.model.MovieField
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.lang.ref.WeakReference

class LoadDescriptionAsyncTask(private val itemIdOnServer: String, private val fragmentWeakRef: WeakReference<AddMissingDataListFragment>) :
    AsyncTask<Unit, Unit, String?>() {

    private var errorMessage: String? = null

    override fun doInBackground(vararg params: Unit?): String? {
        val errorBuffer = StringBuffer()
        errorMessage =
            MovieDatabase.getCoverUrl(itemIdOnServer, CoverInfo.CoverSize.FULL_SIZE, CoverInfo.CoverSide.BACK, errorBuffer, true)
        // An empty buffer gives null, which onPostExecute treats as success.
        errorBuffer.toString().let {
            return if (TextUtils.isEmpty(it)) null else it
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
        fragmentWeakRef.get()?.activity.let {
            if (it is MainBaseActivity) it.showWaitMessage()
        }
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        fragmentWeakRef.get()?.activity.let {
            if (it is MainBaseActivity) it.dismissProgress()
        }
        if (!TextUtils.isEmpty(result)) {
            fragmentWeakRef.get()?.activity.let {
                if (it is MainBaseActivity) it.showErrorMessage(result)
            }
        } else {
            // The back cover path is set before startMissingDataField runs, so it is already in
            // place when the description step begins.
            fragmentWeakRef.get()?.setBackCoverFilePath(errorMessage)
            fragmentWeakRef.get()?.startMissingDataField(MovieField.DESCRIPTION)
        }
    }
}
