/*
 * Stand-in for the Play APK-expansion downloader library (the Play store's download service with its
 * licence check, not served by any registry): 
 * what a download client is told.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
	int STATE_IDLE = 1;
	int STATE_DOWNLOADING = 2;
	int STATE_COMPLETED = 3;
	int STATE_FAILED_UNLICENSED = 4;

	void onServiceConnected(Messenger m);

	void onDownloadStateChanged(int newState);

	void onDownloadProgress(DownloadProgressInfo progress);
}
