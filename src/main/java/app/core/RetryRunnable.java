/*
 * Starts a new worker without error dialogs so the next waiting download begins.
 */
package app.core;

class RetryRunnable implements Runnable {
    final DownloadTask task;
    RetryRunnable(DownloadTask task) {
        this.task = task;
    }
    @Override
    public void run() {
        task.manager.startWorker(task.context, false);
    }
}
