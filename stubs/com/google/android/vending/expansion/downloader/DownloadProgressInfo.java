/*
 * Stand-in for the Play APK-expansion downloader library (the Play store's download service with its
 * licence check, not served by any registry): 
 * a progress report.
 */
package com.google.android.vending.expansion.downloader;

/**
 * Holds only the totals, unlike the library's class, which also carries the time remaining and the
 * current speed.
 */
public class DownloadProgressInfo {
	public long overallTotal;
	public long overallProgress;

	public DownloadProgressInfo(long overallTotal, long overallProgress) {
		this.overallTotal = overallTotal;
		this.overallProgress = overallProgress;
	}
}
