/*
 * Holds the Play licensing key and salt for the expansion download, and turns the downloader's
 * callbacks into toasts on the client activity. onStateChanged sets the activity's needDownload
 * flag and shows one message per download state. showProgress shows the overall progress as a
 * percentage together with the byte counts.
 */
package com.elnorio.abcde.services.apk;

import android.widget.Toast;

import com.elnorio.abcde.BaseActivity;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * The app's Play licensing key and salt for the expansion download, and what the client activity
 * shows of it.
 */
public class APK {
	/** The app's Play licensing key: not at hand, so a placeholder. */
	public static final String BASE64_PUBLIC_KEY = "PLAY_LICENSING_KEY_PLACEHOLDER";
	public static final byte[] SALT = new byte[] { 7, 42, -12, -1, 54, 98, -100, -12, 43, 2, -8, -4, 9, 5, -106, -107, -33, 45, -1, 84 };

	/**
	 * A download is needed until the state says it is complete.
	 */
	public static void onStateChanged(BaseActivity act, int newState) {
		// Every state except completed, including downloading and failed, leaves the activity
		// marked as still needing the download.
		act.needDownload = newState != IDownloaderClient.STATE_COMPLETED;
		String msg;
		switch (newState) {
			case IDownloaderClient.STATE_COMPLETED: msg = "Download completato"; break;
			case IDownloaderClient.STATE_DOWNLOADING: msg = "Download in corso..."; break;
			case IDownloaderClient.STATE_FAILED_UNLICENSED: msg = "Download non riuscito: licenza non valida"; break;
			// Any state not listed here, such as paused or connecting, gets the same generic
			// waiting message.
			default: msg = "In attesa del download"; break;
		}
		Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
	}

	public static void showProgress(BaseActivity act, DownloadProgressInfo progress) {
		// The progress is multiplied before dividing so that whole-number division keeps the
		// percentage; for example, 50 of 200 bytes gives 5000 / 200 = 25. A total of zero or less
		// shows 0 instead of dividing by zero.
		long pct = progress.overallTotal > 0 ? progress.overallProgress * 100 / progress.overallTotal : 0;
		Toast.makeText(act, "Download: " + pct + "% (" + progress.overallProgress + " di " + progress.overallTotal + " byte)", Toast.LENGTH_SHORT).show();
	}
}
