/*
 * Loads full Disc records for a list of item ids off the main thread and shows them in a
 * ConnectedDiscsFragment. The ids come either from the local movie database or from one server
 * request per id. onPreExecute swaps the fragment's list and empty view for the loading view.
 * doInBackground then fills the shared discs list and returns null or an error message.
 * onPostExecute clears the fragment's task reference and shows either an error dialog with the
 * empty state or the loaded discs.
 */
package discs

import android.os.AsyncTask
import android.text.TextUtils
import android.view.View
import api.request.ApiRequest
import api.request.ServiceCommand
import app.core.AppSettings as SettingsManager
import app.database.MovieDatabase
import app.settings.SettingKey
import app.settings.SettingsDefaults
import app.ui.connecteddiscs.ConnectedDiscsFragment
import app.util.ErrorDialog
import app.xml.GenericApiResponseParser
import app.model.DataSource
import app.model.Disc
import java.lang.ref.WeakReference

class DiscLoadTask(
    private val fragmentWeakRef: WeakReference<ConnectedDiscsFragment>,
    private val discItemIds: ArrayList<String>,
    private val dataSource: DataSource
) : AsyncTask<Unit, Unit, String>() {
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs only after
     * doInBackground has returned.
     */
    private val discs = ArrayList<Disc>()
    /**
     * Returns null on success; any non-null string is an error message. On the server path the
     * first failing id ends the loop, and onPostExecute then ignores the discs already collected.
     */
    override fun doInBackground(vararg params: Unit): String? {
        when (dataSource) {
            // Makes one Disc per id, in input order; loadDisc is handed the new object and that
            // same object is added.
            DataSource.DB -> for (discItemId in discItemIds) {
                val disc = Disc(discItemId)
                MovieDatabase.loadDisc(disc)
                discs.add(disc)
            }

            DataSource.SERVER -> {
                val sp = SettingsManager.getInstance().defaultPreferences
                // The actor limit is stored as a string and defaults to the page size.
                var actors_count: String? = sp.getString(SettingKey.ACTORS_COUNT.name,
                    SettingsDefaults.pageSize.toString())
                actors_count = if (actors_count == null) {
                    SettingsDefaults.pageSize.toString()
                } else {
                    actors_count
                }
                // A stored "20" sends actorlimit=20 with every request; a non-numeric stored value
                // makes toInt throw here.
                val actorsLimit = actors_count.toInt()
                for (discItemId in discItemIds) {
                    val cmd = ApiRequest(ServiceCommand.LoadDiscTitleByIdPro)
                    cmd.addParam("titleid", discItemId)
                    cmd.addParam("actorlimit", actorsLimit.toString())
                    cmd.get()
                    // isSuccess is checked right after get(), so each request has finished before
                    // the next id is sent.
                    if (cmd.isSuccess()) {
                        val disc = (cmd.responseHandler as GenericApiResponseParser<Disc?>).getResult()
                        if (disc == null) {
                            // A successful response that yields no Disc is treated as an error.
                            return "Failed to parse disc from xml."
                        } else {
                            discs.add(disc)
                        }
                    } else {
                        return cmd.errorMessage
                    }
                }
            }

            else -> TODO("Not implemented for $dataSource")
        }
        return null
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        // The task reference is cleared on both outcomes. Each get() may return null once the
        // fragment is gone, and the ?. calls then do nothing.
        fragmentWeakRef.get()?.setLoadTask(null)
        // Null or empty means success.
        if (TextUtils.isEmpty(result) === false) {
            val fragment = fragmentWeakRef.get()
            // If the fragment has been released, ErrorDialog gets a null activity.
            ErrorDialog(fragment?.getActivity(), result)
            fragmentWeakRef.get()?.showEmptyState()
        } else fragmentWeakRef.get()?.showDiscs(discs)
    }

    override fun onPreExecute() {
        super.onPreExecute()
        fragmentWeakRef.get()?.emptyPlaceholder!!.setVisibility(View.GONE)
        fragmentWeakRef.get()?.recyclerView!!.setVisibility(View.GONE)
        fragmentWeakRef.get()?.loadingPlaceholder!!.setVisibility(View.VISIBLE)
    }
}
