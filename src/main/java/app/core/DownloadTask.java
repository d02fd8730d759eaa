/*
 * Runs on the worker thread for one download. It takes the next waiting item as currentDownload,
 * checks the network, marks the item DOWNLOADING and fetches its play option file through
 * downloadFromServer. Every exit clears workerThread and signals taskGate, so stopAll stops
 * waiting and startWorker can create a new worker. When the download reports true, RetryRunnable
 * is posted to continue with the next queued item.
 */
package app.core;

import android.content.Context;
import android.net.Uri;

import api.request.SyncManager;

import app.api.WebServiceClient;
import app.database.StorageManager;

import java.io.File;

class DownloadTask implements Runnable {
    final DownloadManager manager;
    final Context context;
    final boolean reportErrors;

    @Override
    public void run() {
        manager.currentDownload = manager.findNextWaiting();
        if (manager.currentDownload == null) {
            manager.workerThread = null;
            manager.taskGate.signal();
            return;
        }

        // Without a network the item stays WAITING for the next poll; the dialog appears only when
        // the worker was started with showErrors.
        if (!SyncManager.instance.isNetworkAvailable(context)) {
            manager.currentDownload.status = DownloadManager.DownloadStatus.WAITING;
            manager.notifyStatusChanged(manager.currentDownload.title, manager.currentDownload.status);
            if (reportErrors)
                manager.mainHandler.post(new ErrorToastRunnable(this));
            manager.currentDownload = null;
            manager.workerThread = null;
            manager.taskGate.signal();
            return;
        }

        manager.currentDownload.status = DownloadManager.DownloadStatus.DOWNLOADING;
        manager.notifyStatusChanged(manager.currentDownload.title, manager.currentDownload.status);
        String userName = AppSettings.getInstance().getPreferences().getString("username", "");
        String password = AppSettings.getInstance().getPreferences().getString("password", "");

        String deviceName = WebServiceClient.getScreenSizeName();

        // The request carries the stored credentials, URL-encoded, plus the item's play option,
        // device type and title id.
        String url = "/MyMovies/?command=GetPlayOptionFile&password=" + Uri.encode(password) + "&username=" + Uri.encode(userName) + "&playoption="
                + manager.currentDownload.partSuffix + "&devicetype=" + deviceName + "&titleid=" + manager.currentDownload.titleId;
        boolean interrupted = manager.downloadFromServer(url, StorageManager.INSTANCE.getMoviesFolder() + File.separator + manager.currentDownload.fileName);
        manager.taskGate.signal();
        manager.workerThread = null;
        if (interrupted) {
            manager.currentDownload = null;
            manager.mainHandler.post(new RetryRunnable(this));
        }
    }

    DownloadTask(DownloadManager manager, Context context, boolean reportErrors) {
        this.manager = manager;
        this.context = context;
        this.reportErrors = reportErrors;
    }

}
