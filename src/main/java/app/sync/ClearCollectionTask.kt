/*
 * Clears the user's remote collection in one background request and reports the outcome to the
 * SyncManager singleton. clearCollection sets the clearing status, sends the request and stores a
 * synchronized date from the parsed response, and every outcome, exceptions included, goes through
 * finish.
 */
package app.sync

import android.os.AsyncTask
import api.request.ApiRequest
import api.request.ServiceCommand
import api.request.SyncManager
import app.core.AppSettings
import app.database.MovieDatabase
import app.xml.GenericApiResponseParser

/**
 * Removes the whole collection from the remote service collection.
 */
class ClearCollectionTask(private val params: SyncManager.SyncBasicParams) : AsyncTask<Unit, Unit, Unit>() {
    override fun doInBackground(vararg params: Unit) {
        clearCollection(*params)
    }

    protected fun clearCollection(vararg params: Unit) {
        val manager = SyncManager.instance
        manager.notifyItemsLoaded(this.params)

        manager.status = SyncManager.SyncStatus.CLEARING_COLLECTION
        try {
            val request = ApiRequest(ServiceCommand.ClearCollection)
            request.get()
            if (request.hasError) {
                val parser = request.responseHandler as? GenericApiResponseParser<*>
                // A handler of another type or a missing map yields an empty synchronized date
                // rather than an exception.
                val result = parser?.result as HashMap<String, String>?
                val synchronizedDate = result?.get("SynchronizedDate") ?: ""
                AppSettings.getInstance().setSynchronizedDate(synchronizedDate)

                finish(SyncManager.SyncDetail(null))
            }
            else {
                finish(SyncManager.SyncDetail(request.errorMessage))
            }
        }
        catch (e: Exception) {
            finish(SyncManager.SyncDetail(e.message))
        }
    }

    /**
     * Resets status to IDLE, drops itemsSyncTask and flags the database for repair before
     * listeners receive the detail.
     */
    private fun finish(detail: SyncManager.SyncDetail) {
        val manager = SyncManager.instance
        manager.status = SyncManager.SyncStatus.IDLE
        manager.itemsSyncTask = null
        MovieDatabase.instance.setRepairing(true)
        manager.notifyDetailResult(detail, params)
    }
}
