/*
 * Builds the path of a crash stack trace file under the storage root folder, reports whether the
 * file exists, deletes it, and uploads it with device and app version details on a background
 * thread.
 */
package app.crashlog

import android.os.Build

import api.request.ApiRequest
import api.request.ServiceCommand
import app.database.StorageManager
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp

import java.io.File

object CrashLog {
    fun deviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The check is case-sensitive. For example, manufacturer "Acme" with model "Acme X1" gives
        // "ACME X1", while model "X1" gives "Acme X1".
        return if (model.startsWith(manufacturer)) {
            model.toUpperCase()
        } else {
            manufacturer + " " + model
        }
    }

    fun hasCrashLog(): Boolean {
        return File(StorageManager.getRootDatabaseFolder() + File.separator + "crash.stacktrace").exists()
    }

    fun deleteCrashLog() {
        val f = File(StorageManager.getRootDatabaseFolder() + File.separator + "crash.stacktrace")
        f.delete()
    }

    /**
     * Sends the crash log to the service's ReportCrash in the background; a sent log is deleted.
     */
    fun sendCrashLog() {
        val f = File(StorageManager.getRootDatabaseFolder() + File.separator + "crash.stacktrace")
        // The upload and the delete run on a new thread that nothing waits for, so the caller
        // returns at once.
        Thread {
            val call = ApiRequest(ServiceCommand.ReportCrash)
            call.addParam("filename", f.name)
            call.addParam("description", deviceName())
            call.addParam("version", MyMoviesApp.versionName)
            call.addParam("versionid", MyMoviesApp.edition.storeId)
            call.addParam("deviceid", deviceName())
            call.postFile(f)
            // The file is deleted only after a successful post, so after a failed upload
            // hasCrashLog still returns true.
            if (call.isSuccess()) deleteCrashLog()
        }.start()
    }
}
