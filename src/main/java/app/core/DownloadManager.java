/*
 * Keeps the in-memory list of movie downloads, rebuilds it from the files in the movies folder,
 * and downloads waiting items one at a time on a background worker thread. Each item's state lives
 * in its file extension: .mp4 is finished, .tmp is queued or partly fetched, and .tmpp is paused.
 * start must run first, because it stores the context, loads the list and begins a 30-second poll
 * that restarts the worker for any waiting item. The worker calls downloadFromServer, which
 * streams into the .tmp file, and pause or cancel requests reach it through flags it checks
 * between reads. Listener callbacks are posted to mainHandler.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;

import app.api.WebServiceClient;
import app.database.MovieDatabase;
import app.database.StorageManager;
import app.util.ErrorDialog;

import dk.alvelor.mymovies3forandroidfree.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class DownloadManager {

	/**
	 * Callbacks are posted through mainHandler, and onItemRemoved fires after a cancelled or
	 * deleted item leaves the list.
	 */
	public interface DownloadListener {
		void onProgressChanged();
		void onStatusChanged(String title, DownloadStatus status);
		void onItemAdded();
		void onItemRemoved();
		void onDownloadRestarted(String title);
	}

	/**
	 * One list entry whose fileName is the stem without extension, such as titleId(partSuffix),
	 * and is the key used by indexOfDownload. queueIndex stays -1 unless deleteDownload records
	 * the item's list position before cancelling it.
	 */
	public class DownloadItem {
		public String title = "";
		public Bitmap thumbnail = null;
		public String fileName = "";
		public String titleId = "";
		public String partSuffix = "";
		public DownloadStatus status = DownloadStatus.UNKNOWN;
		public long totalBytes = 0;
		public long downloadedBytes = 0;
		public float speed = 0;
		/**
		 * These per-item flags are read by downloadFile only after the manager-wide pauseRequested
		 * fires: a pause renames the .tmp file to .tmpp, and a cancel deletes it.
		 */
		public boolean pauseRequested = false;
		public boolean cancelRequested = false;
		public int queueIndex = -1;
	}

	// interval between checks for waiting downloads
	private static int pollIntervalMillis = 30_000;

	/**
	 * Attempts per host in downloadFile; a failed attempt, or a response without a usable
	 * Content-Length, uses one up.
	 */
	private static int maxRetries = 3;

	// weight of the previous value in the download speed moving average
	private static float speedSmoothing = 0.95f;

	private Handler pollHandler = new Handler();
	/**
	 * Restarts the worker without error dialogs and reschedules itself; startWorker returns at
	 * once while a worker exists, so a poll never starts a second download.
	 */
	private Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			startWorker(context, false);
			pollHandler.postDelayed(pollRunnable, pollIntervalMillis);
		}
	};

	public enum DownloadStatus {
		UNKNOWN,
		WAITING,
		DOWNLOADING,
		PAUSING,
		PAUSED,
		COMPLETED
	}

	public static DownloadManager instance = new DownloadManager();
	private ArrayList<DownloadListener> listeners = new ArrayList<DownloadListener>();
	private ArrayList<DownloadItem> downloads = new ArrayList<DownloadItem>();
	/**
	 * Set by interruptWorker and cleared by the download loop when it acts on it; on its own it
	 * only tells the loop to check cancelled and the current item's flags.
	 */
	private boolean pauseRequested = false;
	private boolean useLocalHost = false;
	/**
	 * Set by stopAll so that an interrupted download returns false and leaves its .tmp file in
	 * place; start clears it.
	 */
	private boolean cancelled = false;

	Thread workerThread = null;
	Handler mainHandler = new Handler();
	DownloadItem currentDownload = null;
	Context context = null;
	/**
	 * The gate stopAll waits on: it is reset there, then signalled by interruptWorker when no
	 * worker exists, or by DownloadTask when its run ends.
	 */
	SignalLatch taskGate = new SignalLatch(true);

	/**
	 * Recreates the instance if the field has been set to null.
	 */
	public static DownloadManager getInstance() {
		if (instance == null)
			instance = new DownloadManager();
		return instance;
	}

	private DownloadManager() {
	}

	/**
	 * Finds an item by fileName rather than by identity and returns -1 when it is absent.
	 */
	private int indexOfDownload(DownloadItem item) {
		for (int i = 0; i < downloads.size(); i++) {
			if (downloads.get(i).fileName.equals(item.fileName))
				return i;
		}
		return -1;
	}

	/**
	 * A listener already registered, by equals, is not added twice.
	 */
	public void addListener(DownloadListener listener) {
		for (DownloadListener l : listeners) {
			if (l.equals(listener))
				return;
		}
		listeners.add(listener);
	}

	public void removeListener(DownloadListener listener) {
		if (listeners.contains(listener))
			listeners.remove(listener);
	}

	/**
	 * Creates the movies folder when it is missing, then reports whether any finished .mp4 is in
	 * it; a null listing counts as none.
	 */
	public boolean hasDownloadedFiles(Context context) {
		File dir = new File(StorageManager.INSTANCE.getMoviesFolder());
		if (!dir.exists())
			dir.mkdirs();
		String[] fileNames = dir.list();
		if (fileNames != null) {
			for (String fileName : fileNames) {
				if (fileName.endsWith(".mp4"))
					return true;
			}
		}
		return false;
	}

	/**
	 * Matches any .mp4 whose name starts with titleId, so every play option of a title counts.
	 */
	public boolean hasDownloadFor(String titleId) {
		File dir = new File(StorageManager.INSTANCE.getMoviesFolder());
		if (!dir.exists())
			dir.mkdirs();
		String[] fileNames = dir.list();
		if (fileNames != null) {
			for (String fileName : fileNames) {
				if (fileName.startsWith(titleId) && fileName.endsWith(".mp4"))
					return true;
			}
		}
		return false;
	}

	/**
	 * Deletes every finished .mp4 whose name starts with titleId; .tmp and .tmpp files and the
	 * list entries are left untouched.
	 */
	public void deleteDownloadsFor(String titleId) {
		File dir = new File(StorageManager.INSTANCE.getMoviesFolder());
		if (!dir.exists())
			dir.mkdirs();
		String[] fileNames = dir.list();
		if (fileNames != null) {
			for (String fileName : fileNames) {
				if (fileName.startsWith(titleId) && fileName.endsWith(".mp4")) {
					File file = new File(StorageManager.INSTANCE.getMoviesFolder() + File.separator + fileName);
					if (file.exists())
						file.delete();
				}
			}
		}
	}

	/**
	 * Scans the whole list without stopping, so the last WAITING item wins; addDownload puts new
	 * unfinished items at the front, so among those it is the earliest added. Returns null when
	 * nothing waits.
	 */
	final DownloadItem findNextWaiting() {
		DownloadItem retval = null;
		int itemCount = getItemCount();
		for (int i = 0; i<itemCount; i++) {
			DownloadItem item = downloads.get(i);
			if (item.status == DownloadStatus.WAITING)
				retval = item;
		}
		return retval;
	}

	/**
	 * Each notify method posts to mainHandler, so listeners run on that handler's thread and never
	 * on the worker.
	 */
	private void notifyItemAdded() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (DownloadListener listener : listeners) {
					listener.onItemAdded();
				}
			}
		});
	}

	private void notifyItemsChanged() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (DownloadListener listener : listeners) {
					listener.onItemRemoved();
				}
			}
		});
	}

	private void notifyProgress() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (DownloadListener listener : listeners) {
					listener.onProgressChanged();
				}
			}
		});
	}

	/**
	 * Tells listeners that the named download has started receiving data; downloadFile calls it
	 * once per call, on the first chunk read.
	 */
	private void notifyRestarted(final String title) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (DownloadListener listener : listeners) {
					listener.onDownloadRestarted(title);
				}
			}
		});
	}

	void notifyStatusChanged(final String title, final DownloadStatus status) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (DownloadListener listener : listeners) {
					listener.onStatusChanged(title, status);
				}
			}
		});
	}

	/**
	 * Raises the flag the download loop checks after each read. With no worker running nothing
	 * else would signal taskGate, so it is signalled here to release stopAll's wait.
	 */
	private void interruptWorker() {
		if (workerThread == null)
			taskGate.signal();

		pauseRequested = true;
	}

	/**
	 * Does nothing when no item is current; otherwise the loop renames .tmp to .tmpp and marks the
	 * item PAUSED.
	 */
	public void pauseCurrentDownload() {
		if (currentDownload == null)
			return;

		currentDownload.pauseRequested = true;
		interruptWorker();
	}

	/**
	 * The loop deletes the .tmp file and removes the item from the list.
	 */
	public void cancelCurrentDownload() {
		if (currentDownload == null)
			return;

		currentDownload.cancelRequested = true;
		interruptWorker();
	}

	/**
	 * Tears everything down and blocks the calling thread on taskGate. The gate is reset before
	 * interruptWorker, which may signal it at once when no worker exists. Because cancelled is
	 * set, a running download returns false and keeps its partial file.
	 */
	public void stopAll() {
		cancelled = true;
		listeners.clear();
		downloads.clear();
		stopPolling();

		taskGate.reset();
		interruptWorker();

		try { taskGate.await(); } catch (InterruptedException ex) { }
	}

	/**
	 * Queues a play option by creating an empty .tmp marker. For example, fileName 123 with option
	 * 2 becomes 123(2), and nothing happens if 123(2).mp4, .tmp or .tmpp already exists. The
	 * marker lets importFiles restore the item as WAITING later. Any exception shows the error
	 * dialog on the main thread.
	 */
	public void enqueueDownload(Context context, String fileName, String playOption) {
		fileName += "(" + playOption + ")";
		try {
			File file = new File(StorageManager.INSTANCE.getMoviesFolder() + File.separator + fileName + ".mp4");
			if (file.exists())
				return;
			file = new File(StorageManager.INSTANCE.getMoviesFolder() + File.separator + fileName + ".tmp");
			File file1 = new File(StorageManager.INSTANCE.getMoviesFolder() + File.separator + fileName + ".tmpp");
			if (file.exists() || file1.exists())
				return;
			file.createNewFile();
			addDownload(context, fileName, DownloadStatus.WAITING);
			startWorker(context, true);
		}
		catch (Exception ex) {
			final Context ctx = context;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					ErrorDialog dlg = new ErrorDialog(ctx, ctx.getString(R.string.downloading_error));
				}
			});
		}
	}

	/**
	 * Builds an item from a file stem and adds it, unless parental control rejects the disc; then
	 * the file stays but no item appears. Stem 123(2) gives titleId 123, partSuffix 2 and the
	 * title "<disc title> (2)", while part 1 adds no suffix. Finished items go to the end of the
	 * list and the others to the front.
	 */
	private void addDownload(Context context, String fileName, DownloadStatus status) {
		int pos = fileName.lastIndexOf('(');
		if (pos != -1) {
			HashMap<String, String> discInfo = MovieDatabase.instance.getDiscInfo(fileName.substring(0, pos));
			if (discInfo != null) {
				if (!isAllowedByParentalControl(discInfo))
					return;
				DownloadItem item = new DownloadItem();
				item.fileName = fileName;
				int pos2 = fileName.lastIndexOf('(');
				int pos3 = fileName.lastIndexOf(')');
				item.partSuffix = fileName.substring(pos2 + 1, pos3);
				item.titleId = fileName.substring(0, pos2);
				String partNumber = "1".equals(item.partSuffix) ? "" : " (" + item.partSuffix + ")";

				item.title = discInfo.get("title") + partNumber;
				item.thumbnail = BitmapFactory.decodeFile(CoverImageUtils.findCoverFile(item.titleId));
				item.status = status;
				if (status == DownloadStatus.COMPLETED) {
					synchronized (this) {
						downloads.add(item);
					}
					notifyItemAdded();
				} else {
					synchronized (this) {
						downloads.add(0, item);
					}
					notifyItemAdded();
				}
				return;
			}
		}
		else {
			// file name without a play option suffix
			try {
				// A bare stem is read as a collection id and always listed as COMPLETED; a
				// non-numeric stem throws and falls through to the unknown-format case.
				int collectionId = Integer.parseInt(fileName);
				HashMap<String, String> collectionInfo = MovieDatabase.instance.getDiscByCollection(collectionId);
				if (collectionInfo != null) {
					if (!isAllowedByParentalControl(collectionInfo))
						return;
					DownloadItem item = new DownloadItem();
					item.titleId = collectionInfo.get("id");
					item.title = collectionInfo.get("title");
					item.fileName = fileName;
					item.thumbnail = BitmapFactory.decodeFile(CoverImageUtils.findCoverFile(item.titleId));
					item.status = DownloadStatus.COMPLETED;
					synchronized (this) {
						downloads.add(item);
					}
					notifyItemAdded();
					return;
				}
			} catch (Exception ex)
			{

			}
		}

		// unknown format
		if (status == DownloadStatus.COMPLETED) {
			// Only finished files with unrecognised stems are listed, as UNKNOWN with a generic
			// title; unrecognised .tmp and .tmpp stems are dropped.
			DownloadItem item = new DownloadItem();
			item.fileName = fileName;
			item.title = LocalizedStrings.INSTANCE.getUnknownTitle();
			item.thumbnail = null;
			item.status = DownloadStatus.UNKNOWN;
			synchronized (this) {
				downloads.add(item);
			}
			notifyItemAdded();
		}
	}

	/**
	 * Returns true when parental controls are off or isParentalControlsBlocking is true. Otherwise
	 * parental_rating is checked against the titles limit, or failing that country_parental_rating
	 * against the series limit, both defaulting to 8. A rating of 12 against a limit of 8 is
	 * refused; 0 or -1 counts as unrated and is refused only when unrated titles are disallowed.
	 */
	private boolean isAllowedByParentalControl(HashMap<String, String> movie) {
		final boolean isUnratedAllowed = AppSettings.getInstance().getDefaultPreferences().getBoolean("key_parental_controls_allow_unrated", true);
		final boolean isParentalControlsEnabled = AppSettings.getInstance().getDefaultPreferences().getBoolean("key_parental_controls_enable", false);
		final boolean isBlocking = AppSettings.getInstance().isParentalControlsBlocking();
		boolean isAllowed = true;
		if (isParentalControlsEnabled && !isBlocking) {
			// a rating or limit that cannot be read counts as 0
			int rating = 0;
			int maxRating = 0;
			try {
				String rawRating = movie.get("parental_rating");
				String isoRating = movie.get("country_parental_rating");
				if (rawRating != null) {
					rating = Integer.parseInt(rawRating);
					maxRating = AppSettings.getInstance().getPreferences().getInt("key_parental_controls_rating_for_titles", 8);
				}
				else if (isoRating != null) {
					rating = Integer.parseInt(isoRating);
					maxRating = AppSettings.getInstance().getPreferences().getInt("key_parental_controls_rating_for_series", 8);
				}
			} catch (Exception ex) {
			}
			if ((rating == 0 || rating == -1) && !isUnratedAllowed) {
				isAllowed = false;
			}
			if (rating > maxRating) {
				isAllowed = false;
			}
		}
		return isAllowed;
	}

	/**
	 * With a server host configured, .tmp and .tmpp files are imported too so they can resume;
	 * without one, only finished .mp4 files are listed.
	 */
	private void loadDownloads(Context context) {
		String host = AppSettings.getInstance().getPreferences().getString("whs_host", "");
		String localhost = AppSettings.getInstance().getPreferences().getString("whs_local_host", "");

		if (!host.equals("") || !localhost.equals("")) {
			scanAllFiles(context);
		}
		else {
			scanMp4Files(context);
		}
		startPolling();
	}

	private void scanMp4Files(Context context) {
		File dir = new File(StorageManager.INSTANCE.getMoviesFolder());
		if (!dir.exists())
			dir.mkdirs();
		String[] fileNames = dir.list();
		if (fileNames == null)
			return;
		ArrayList<String> fileNames2 = new ArrayList<>();
		for (String fileName : fileNames) {
			if (fileName.endsWith(".mp4"))
				fileNames2.add(fileName);
		}
		String[] fileNames3 = fileNames2.toArray(new String[0]);
		importFiles(context, fileNames3);
	}

	private void scanAllFiles(Context context) {
		File dir = new File(StorageManager.INSTANCE.getMoviesFolder());
		if (!dir.exists())
			dir.mkdirs();
		String[] fileNames = dir.list();
		if (fileNames == null)
			return;
		importFiles(context, fileNames);
	}

	/**
	 * Replaces the list. Each name has its last extension stripped in the array itself, so
	 * 123(2).tmpp becomes stem 123(2) and is added as PAUSED. Names without a dot or with other
	 * extensions are skipped.
	 */
	private void importFiles(Context context, String[] fileNames) {
		synchronized (this) {
			downloads.clear();
		}
		for (int i = 0; i < fileNames.length; i++) {
			int pos = fileNames[i].lastIndexOf('.');
			int len = fileNames[i].length();
			if (pos != -1) {
				String ext = fileNames[i].substring(pos, len);
				fileNames[i] = fileNames[i].substring(0, pos);
				if (".mp4".equals(ext)) {
					addDownload(context, fileNames[i], DownloadStatus.COMPLETED);
				}
				else if (".tmp".equals(ext)) {
					addDownload(context, fileNames[i], DownloadStatus.WAITING);
				}
				else if (".tmpp".equals(ext)) {
					addDownload(context, fileNames[i], DownloadStatus.PAUSED);
				}
			}
		}
	}

	/**
	 * itemIndex must be the item's current list position. A downloading item is handed to the loop
	 * through queueIndex and a cancel; any other item has all three possible files deleted and
	 * leaves the list at once.
	 */
	public void deleteDownload(Context context, DownloadItem item, int itemIndex) {
		if (item.status == DownloadStatus.DOWNLOADING) {
			item.queueIndex = itemIndex;
			cancelCurrentDownload();
		}
		else {
			// delete files
			File fileToDelete = new File(StorageManager.INSTANCE.getMoviesFolder() + File.separator + item.fileName + ".mp4");
			if (fileToDelete.exists())
				fileToDelete.delete();
			fileToDelete = new File(StorageManager.INSTANCE.getMoviesFolder() + File.separator + item.fileName + ".tmp");
			if (fileToDelete.exists())
				fileToDelete.delete();
			fileToDelete = new File(StorageManager.INSTANCE.getMoviesFolder() + File.separator + item.fileName + ".tmpp");
			if (fileToDelete.exists())
				fileToDelete.delete();
			downloads.remove(itemIndex);
			notifyItemsChanged();
		}
	}

	public void start(Context context) {
		cancelled = false;
		this.context = context;
		loadDownloads(context);
	}

	private void startPolling() {
		// Removing first keeps a single pending poll when start runs more than once.
		pollHandler.removeCallbacks(pollRunnable);
		pollHandler.post(pollRunnable);
	}

	private void stopPolling() {
		pollHandler.removeCallbacks(pollRunnable);
	}


	public void resumeDownloads(Context context) {
		startWorker(context, true);
	}

	/**
	 * Only one worker exists at a time, and DownloadTask clears workerThread when it ends.
	 * showErrors only controls the no-network dialog.
	 */
	final void startWorker(Context context, boolean showErrors) {
		if (workerThread != null)
			return;

		workerThread = new Thread(null, new DownloadTask(this, context, showErrors), "Downloading");
		workerThread.start();
	}

	/**
	 * Prefers the local host and falls back to whs_host when it is empty; useLocalHost records the
	 * choice for downloadFile's scheme and fallback.
	 */
	final boolean downloadFromServer(String url, String filePath) {
		useLocalHost = true;
		String host = AppSettings.getInstance().getPreferences().getString("whs_local_host", "");

		if (host.equals("")) {
			useLocalHost = false;
			host = AppSettings.getInstance().getPreferences().getString("whs_host", "");
		}
		host = WebServiceClient.resolveHost(host);
		return downloadFile(host, url, filePath);
	}

	/**
	 * Tries up to maxRetries times, resuming from the current .tmp length. Returns true when the
	 * item finished, paused or was cancelled, and false after stopAll or once every attempt has
	 * failed. After failures on the local host it recurses once on the remote host, and
	 * useLocalHost being false stops any further recursion. On final failure the item goes back to
	 * WAITING for the poll to retry.
	 */
	private boolean downloadFile(String host, final String url, String filePath) {
		boolean errorsNotified = false;
		File file = null;

		// The local host is reached over plain HTTP on port 51414, the remote host over HTTPS on
		// 443.
		final String selectedUrl = useLocalHost ? "http://" + host + ":" + "51414" + url : "https://" + host + ":" + "443" + url;
		for (int i=0; i<maxRetries; i++) {
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				// Create a URL for the desired page
				HttpURLConnection conn = null;
				URL url2 = new URL(selectedUrl);
				if (url2.getProtocol().toLowerCase().equals("https")) {
					HttpsURLConnection conn2 = (HttpsURLConnection) url2.openConnection();
					conn = conn2;
				}
				else {
					conn = (HttpURLConnection) url2.openConnection();
				}
				// This first connection is only used for the size; if totalBytes stays at 0, the
				// loop moves to the next attempt.
				List<String> contentLengthStrings = conn.getHeaderFields().get("content-Length");
				if (contentLengthStrings != null && !contentLengthStrings.isEmpty()) {
					String currentLength = contentLengthStrings.get(0);
					if (!TextUtils.isEmpty(currentLength)) {
						currentDownload.totalBytes = Long.parseLong(currentLength);
					}
				}
				if (currentDownload.totalBytes == 0)
				{
					continue;
				}
				file = new File(filePath + ".tmp");
				currentDownload.downloadedBytes = file.length();
				long downloadBytes = currentDownload.downloadedBytes;
				currentDownload.speed = 0f;
				// With part of the file on disk, a new request asks for the rest with a Range
				// header, such as bytes=5000- after 5000 bytes, and the output stream below
				// appends.
				if (downloadBytes > 0) {
					conn.disconnect();
					if (url2.getProtocol().toLowerCase().equals("https")) {
						HttpsURLConnection conn2 = (HttpsURLConnection) url2.openConnection();
						conn = conn2;
					}
					else {
						conn = (HttpURLConnection) url2.openConnection();
					}
					conn.setDoInput(true);
					conn.setDoOutput(false);
					conn.setRequestProperty("Range", "bytes=" + downloadBytes + "-");
				}

				currentDownload.downloadedBytes = downloadBytes;
				is = conn.getInputStream();
				fos = new FileOutputStream(filePath + ".tmp", downloadBytes > 0 ? true : false);
				int bytesread = 0;
				byte out[] = new byte[1024];
				// The counter starts at 1, so progress and speed update every 100 reads, which is
				// at most about 100 KB with the 1024-byte buffer.
				int bytesReadSinceLastUpdate = 1;
				long timeBefore = System.currentTimeMillis();
				while (true)
				{
					bytesread = is.read(out);
					if (bytesread == -1)
						break;

					// user paused download, or closed it
					if (pauseRequested) {
						pauseRequested = false;
						is.close();
						fos.close();
						// stopAll set cancelled, so return false and leave the .tmp file for the
						// next start.
						if (cancelled)
							return false;
						if (currentDownload.pauseRequested) {
							currentDownload.pauseRequested = false;
							file.renameTo(new File(filePath + ".tmpp"));
							currentDownload.status = DownloadStatus.PAUSED;
							notifyStatusChanged(currentDownload.title, currentDownload.status);
						}
						else if (currentDownload.cancelRequested) {
							currentDownload.cancelRequested = false;
							file.delete();
							// queueIndex comes from deleteDownload; otherwise the item is looked
							// up by fileName.
							if (currentDownload.queueIndex == -1) {
								currentDownload.queueIndex = indexOfDownload(currentDownload);
							}
							if (currentDownload.queueIndex != -1) {
								synchronized (this) {
									downloads.remove(currentDownload.queueIndex);
								}
							}
							notifyItemsChanged();
						}
						// True lets DownloadTask start the worker again for the next waiting item.
						return true;
					}

					if (!errorsNotified) {
						errorsNotified = true;
						notifyRestarted(currentDownload.title);
					}
					downloadBytes += bytesread;
					bytesReadSinceLastUpdate++;
					int bytesToRead = 100;
					if (bytesReadSinceLastUpdate > bytesToRead) {
						long now = System.currentTimeMillis();
						long elapsed = now - timeBefore; // ms
						float last = currentDownload.speed;
						// Speed is bytes per millisecond since the last update, then smoothed:
						// with last at 100 and a new sample of 200, it becomes 100*0.95 + 200*0.05
						// = 105. The first sample is taken as is because last is 0.
						currentDownload.speed = (downloadBytes - currentDownload.downloadedBytes) / (float)elapsed;
						if (last == 0)
							last = currentDownload.speed;
						currentDownload.speed = last*speedSmoothing + (1.0f - speedSmoothing)*currentDownload.speed;
						currentDownload.downloadedBytes = downloadBytes;
						notifyProgress();
						timeBefore = now;
						bytesReadSinceLastUpdate = 1;
					}
					fos.write(out, 0, bytesread);
				}
				is.close();
				fos.close();

				// Renaming to .mp4 marks the download finished on disk, and importFiles reads that
				// as COMPLETED.
				File newName = new File(filePath + ".mp4");
				file.renameTo (newName);

				currentDownload.status = DownloadStatus.COMPLETED;
				notifyStatusChanged(currentDownload.title, currentDownload.status);
				return true;
			} catch (Exception ex) {
				try { if (is != null) is.close(); } catch (Exception e) { }
				try { if (fos != null) fos.close(); } catch (Exception e) { }
			}
		}

		// last ditch effort, try the remote host
		if (useLocalHost) {
			// The remote host is tried only when one is set.
			String host2 = AppSettings.getInstance().getPreferences().getString("whs_host", "");
			if (!host2.equals("")) {
				useLocalHost = false;
				return downloadFile(host2, url, filePath);
			}
		}

		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				String url2 = context.getString(R.string.downloading_error);
				ErrorDialog dlg = new ErrorDialog(context, url2);
			}
		});

		currentDownload.status = DownloadStatus.WAITING;
		notifyStatusChanged(currentDownload.title, currentDownload.status);
		return false;
	}

	/**
	 * Returns null for positions outside the list.
	 */
	public DownloadItem getItem(int position) {
		synchronized (this) {
			if (position < 0 || downloads.size() <= position)
				return null;
			return downloads.get(position);
		}
	}

	public int getItemCount() {
		synchronized (this) {
			return downloads.size();
		}
	}

	public void checkCurrentDownload(String titleId) {
		if (currentDownload == null)
			return;
		if (currentDownload.status == DownloadStatus.DOWNLOADING) {
			if (currentDownload.fileName.startsWith(titleId)) {

			}
		}
	}
}
