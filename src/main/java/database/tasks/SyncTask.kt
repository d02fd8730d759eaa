/*
 * Loads the sync result into MovieDatabase.syncResult in the background, then clears the content
 * provider and reports through notifyItemChanged, passing null on success or the exception
 * message.
 */
package database.tasks

import android.os.AsyncTask
import app.database.MovieDatabase

class SyncTask : AsyncTask<Unit, Void, Unit>() {
    override fun doInBackground(vararg params: Unit) {
        val db = MovieDatabase.instance
        db.notifyRefreshed()
        try {
            db.syncResult = db.loadSyncResult()
            db.setContentProvider(null)
            db.notifyItemChanged(null)
        } catch (e: Exception) {
            db.setContentProvider(null)
            db.notifyItemChanged(e.message)
        }
    }
}
