/*
 * Stand-in for the Play APK-expansion downloader library (the Play store's download service with its
 * licence check, not served by any registry): 
 * starts the download service and hands its messages on to the client.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller {
	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;

	/** No expansion file is ever present here, so the download service is always started. */
	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass)
			throws NameNotFoundException {
		context.startService(new Intent(context, serviceClass));
		return DOWNLOAD_REQUIRED;
	}

	public static IStub CreateStub(final IDownloaderClient client, Class<?> downloaderService) {
		final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Passes on state changes only; the library also forwards progress to
				// onDownloadProgress.
				if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) client.onDownloadStateChanged(msg.arg1);
			}
		});
		return new IStub() {
			@Override
			public Messenger getMessenger() { return messenger; }

			// Calls back at once, where the library binds to the service first.
			@Override
			public void connect(Context c) { client.onServiceConnected(DownloaderService.messenger()); }

			@Override
			public void disconnect(Context c) { DownloaderService.removeClient(messenger); }
		};
	}
}
