/*
 * Shows the download error dialog on the main thread, using the manager's context, when a worker
 * finds no network.
 */
package app.core;

import app.util.ErrorDialog;

import dk.alvelor.mymovies3forandroidfree.R;

class ErrorToastRunnable implements Runnable {
    final DownloadTask task;
    ErrorToastRunnable (DownloadTask task) {
        this.task = task;
    }
    @Override
    public void run() {
        ErrorDialog dlg = new ErrorDialog(task.manager.context, task.manager.context.getString (R.string.downloading_error));
    }
}
