package com.mivorio.dev845013.app1023658;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Requests are handled one at a time on the IntentService worker thread. Cancel requests arrive
 * through onStartCommand on another thread, hence the volatile fields.
 */
public class FileDownloader extends IntentService {
	private final class DownloadCallback implements UrlDownloader.ProgressListener {
		private String fromUri;
		private Intent originalIntent;
		/**
		 * Set from onStartCommand and onDestroy in the outer class. Once it is true, progress
		 * broadcasts stop.
		 */
		volatile boolean cancelled;
		private long totalBytes;

		DownloadCallback(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getProgressInterval() {
			// With no total set the interval is 2MB. A 100MB file gives 5MB steps, while a 10MB
			// file's 5% (0.5MB) is raised to 2MB.
			return Math.max((int) (this.totalBytes * 0.05), 2*1024*1024); // 5% of file size or 2MB, whichever is greater
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!this.cancelled) {
				FileDownloader.this.broadcastProgress(this.fromUri, progressBytes, this.totalBytes, this.originalIntent);
			}
			// Returns the flag itself, so the caller learns of a cancellation at the next progress
			// step.
			return this.cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	DownloadCallback progressListener;
	LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	private volatile String sourceUri;
	private volatile long timestamp;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Download the file at the specified URI to the specified path, notifying the broadcast receivers registered with {@link #broadcastManager} to report progress.
	 * @param acceptHeader the accept header passed with the request
	 * @return the target file if it was downloaded or already exists and may not be overwritten, null on error
	 */
	private File downloadFile(String sourceUri, String targetPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		if ((sourceUri == null) || (targetPath == null)) {
			return null;
		}

		File targetFile = new File(targetPath);
		if (targetFile.isDirectory()) {
			// Try to determine the suggested filename from the URI
			String filename = URLUtil.guessFileName(sourceUri, null, null);
			if (filename != null) {
				targetFile = new File(targetFile, filename);
			} else {
				// This is not an IOException, so it is not caught below and leaves onHandleIntent
				// unhandled.
				throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
			}
		}

		// Skip downloading if the file exists and it isn't allowed to be overwritten
		if (!overwrite && targetFile.exists()) {
			// An existing file is returned without any request and is later reported as
			// downloaded.
			return targetFile;
		}

		// Obtain a lock to be used while downloading. This currently only locks the WiFi connection.
		WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

		try {
			// Set up and acquire the WiFi lock
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally frees the lock however
				// many times it was acquired.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					// If acquiring fails, the download still goes ahead without the lock.
					e.printStackTrace();
				}
			}

			// Initiate the download, passing it a callback to handle reporting progress
			Intent downloadingIntent = new Intent();
			downloadingIntent.setAction("com.mivorio.dev845013.app1023658.FileDownloader.broadcast.DOWNLOADING");
			downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (originalIntent != null) {
				downloadingIntent.putExtras(originalIntent.getExtras());
			}
			downloadingIntent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", sourceUri);
			downloadingIntent.putExtra("com.mivorio.dev845013.app1023658.extra.TO_PATH", targetFile.getAbsolutePath());
			this.broadcastManager.sendBroadcast(downloadingIntent);
			// A new listener is made for each download and kept in a field so that cancel and
			// onDestroy can reach it.
			this.progressListener = new DownloadCallback(sourceUri, new Intent(originalIntent));
			UrlDownloader.download(sourceUri, targetFile, acceptHeader, unacceptableMimeTypes, this.progressListener);
		} catch (IOException e) {
			e.printStackTrace();
			this.broadcastError(sourceUri, e.getMessage(), originalIntent);
			return null;
		} finally {
			// Checking isHeld skips the release when acquire threw.
			if ( (wifiLock != null) && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		// Also reached after a cancelled transfer. onHandleIntent checks the cancel flag first, so
		// DOWNLOADED is not sent then.
		return targetFile;
	}

	/**
	 * Broadcast that the specified download was cancelled.
	 */
	private void broadcastCancelled(String sourceUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev845013.app1023658.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent);
		}
		intent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", sourceUri);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast that the specified download resulted in an error.
	 */
	private void broadcastError(String sourceUri, String message, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev845013.app1023658.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent);
		}
		intent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", sourceUri);
		intent.putExtra("com.mivorio.dev845013.app1023658.extra.ERROR_MESSAGE", message);
		this.broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-flight transfer sees the flag at its next progress callback.
		this.cancelled = true;
		if (this.progressListener != null) {
			this.progressListener.cancelled = true;
		}

		super.onDestroy();
	}

	/**
	 * Handle a download request intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was applied in onStartCommand; super still queues it, and it is not a download.
		if ("com.mivorio.dev845013.app1023658.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
		// A cancel applies to the download that was running when it came, not to this one.
		this.cancelled = false;
		// Get parameters from the intent extras
		this.sourceUri = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI");
		// 0 means no timestamp, and a cancel request always treats that as fresh.
		this.timestamp = intent.getLongExtra("com.mivorio.dev845013.app1023658.extra.TIMESTAMP", 0);
		String targetPath = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev845013.app1023658.extra.UNACCEPTABLE_MIME_TYPES");
		// Existing files are overwritten unless the request says otherwise.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev845013.app1023658.extra.OVERWRITE", true);
		if ((this.sourceUri == null) || (targetPath == null)) {
			this.broadcastError(this.sourceUri, this.getString(R.string.error_invalid_parameters), intent);
			return;
		}

		// Do the download
		File targetFile = this.downloadFile(this.sourceUri, targetPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Checked before the result, so a cancelled request never reports DOWNLOADED even when a
		// file is returned.
		if (this.cancelled) {
			this.broadcastCancelled(this.sourceUri, intent);
			return;
		}

		// If it succeeded, broadcast that the download completed
		if (targetFile != null) {
			this.broadcastDownloaded(this.sourceUri, targetFile.getAbsolutePath(), intent);
		}
	}

	/**
	 * Broadcast sending the status of the specified download after it completes.
	 */
	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev845013.app1023658.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev845013.app1023658.extra.TO_PATH", toPath);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast sending the progress of the specified download.
	 */
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev845013.app1023658.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev845013.app1023658.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra("com.mivorio.dev845013.app1023658.extra.TOTAL_BYTES", totalBytes);
		this.broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle the cancel action intent
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.mivorio.dev845013.app1023658.FileDownloader.action.CANCEL")) {
					String cancelSourceUri = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI");
					// Assume the timestamp is fresh if it wasn't provided with the cancel request.
					// Also assume that if it wasn't provided on our end, it is fresh.
					long cancelTimestamp = intent.getLongExtra("com.mivorio.dev845013.app1023658.extra.TIMESTAMP", 0);
					// Example: a cancel stamped 1000 against a download stamped 1500 is stale and
					// ignored, while 1500 or 2000 applies. A 0 on either side counts as fresh.
					boolean timestampIsFresh = cancelTimestamp == 0 || this.timestamp == 0 ||  cancelTimestamp >= this.timestamp;
					// Apply the cancellation if no source URI was specified, or if the specified source URI is non-empty, matches the URI currently downloading and its timestamp is fresh
					// Note: If a source URI is passed that doesn't match the currently downloading URI, no cancellation occurs!
					if ( (cancelSourceUri == null) || ((cancelSourceUri.length() > 0) && cancelSourceUri.equals(this.sourceUri)) && timestampIsFresh) {
						this.cancelled = true;
						if (this.progressListener != null) {
							this.progressListener.cancelled = true;
						}
					}
				}
			}
		}

		// Cancel intents are also passed on here, so they are queued for onHandleIntent, which
		// skips them. CANCELLED is broadcast by onHandleIntent once the running transfer stops.
		return super.onStartCommand(intent, flags, startId);
	}
}
