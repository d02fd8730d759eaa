package app.crashlog

import android.os.Build

import app.database.StorageManager

import ha.h_2

import java.io.File

object CrashLog {
    fun deviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // When this check passes, the model is shown alone and upper-cased.
        return if (h_2.E(model, manufacturer, false, 2, null)) {
            model.toUpperCase()
        } else {
            // For example, manufacturer "M" and model "X1" give "M X1".
            manufacturer + " " + model
        }
    }

    fun hasCrashLog(): Boolean {
        // deleteCrashLog uses the same fixed path, so the two must stay in sync.
        return File(StorageManager.getRootDatabaseFolder() + File.separator + "crash.stacktrace").exists()
    }

    fun deleteCrashLog() {
        val f = File(StorageManager.getRootDatabaseFolder() + File.separator + "crash.stacktrace")
        // The result of delete is ignored, so a missing file is not an error.
        f.delete()
    }
}
