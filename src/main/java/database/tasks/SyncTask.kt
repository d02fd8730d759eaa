package database.tasks

import android.os.AsyncTask
import app.database.MovieDatabase

class SyncTask : AsyncTask<Unit, Void, Unit>() {
    override fun doInBackground(vararg params: Unit) {
        val db = MovieDatabase.instance
        db.notifySyncStarted()
        // The provider is cleared on both paths. Listeners get null on success, or the exception
        // message.
        try {
            db.syncResult = db.loadSyncResult()
            db.syncProvider = null
            db.notifySyncFinished(null)
        } catch (e: Exception) {
            db.syncProvider = null
            db.notifySyncFinished(e.message)
        }
    }
}
