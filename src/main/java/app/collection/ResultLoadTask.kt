/*
 * Picks a random item id from the database off the main thread and opens it in the collection
 * fragment. The fragment is marked as syncing for the whole run. A null or empty id opens nothing,
 * and a failure while opening is logged instead of thrown.
 */
package app.collection

import android.os.AsyncTask
import android.util.Log
import android.text.TextUtils
import app.database.MovieDatabase
import java.lang.ref.WeakReference

class ResultLoadTask(val collectionFragmentRef:WeakReference<CollectionFragment>) : AsyncTask<Unit?, Unit?, String>() {

    override fun onPostExecute(movieId: String?) {
        super.onPostExecute(movieId)

        val fragment = collectionFragmentRef.get()
        if (fragment != null) {
            // An unusable fragment only has its syncing flag cleared; nothing is opened.
            if (fragment.isUnusable) {
                collectionFragmentRef.get()?.setSyncing(false)
                return
            }

            if (!TextUtils.isEmpty(movieId)) {
                try {
                    collectionFragmentRef.get()?.onItemClicked(movieId!!)
                } catch (e: Exception) {
                    Log.e("ResultLoadTask", "Could not open item $movieId", e)
                }

            }

            collectionFragmentRef.get()?.setSyncing(false)
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
        collectionFragmentRef.get()?.setSyncing(true)
    }

    protected override fun doInBackground(vararg params: Unit?): String? {
        return MovieDatabase.randomItemId
    }
}
