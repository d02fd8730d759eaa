/*
 * Captures an uncaught exception as a text report (app title and version, timestamp, stack trace,
 * diagnostics), writes it as crash.stacktrace in the root database folder, then passes the
 * exception on to the previous default handler.
 */
package app.core

import app.crashlog.CrashLog
import app.database.StorageManager
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import java.io.PrintWriter
import java.io.StringWriter

class CrashHandler : Thread.UncaughtExceptionHandler {

    /**
     * Captured at construction, so create this handler before installing it as the default;
     * otherwise it would delegate to itself.
     */
    private val defaultHandler: Thread.UncaughtExceptionHandler? =
        Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, ex: Throwable) {
        val writer = StringWriter()
        val printWriter = PrintWriter(writer)
        ex.printStackTrace(printWriter)
        val stacktrace = writer.toString()
        printWriter.close()

        var errorReport = "${MyMoviesApp.appTitle} ${MyMoviesApp.versionName}\n"
        errorReport += MediaUtils.currentTimestamp() + ": "
        errorReport += stacktrace
        errorReport += "\n\n"
        errorReport += AppSettings.instance.generateDiagnosticsText()
        errorReport += "\n\n"

        CrashLog.deleteCrashLog()
        StorageManager.writeTextFile(errorReport, StorageManager.getRootDatabaseFolder(), "crash.stacktrace")

        defaultHandler?.uncaughtException(thread, ex)
    }
}
