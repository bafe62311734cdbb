/*
 * Stand-in for the Play APK-expansion downloader library (the Play store's download service with its
 * licence check, not served by any registry): 
 * the proxy through which a client talks to the service's messenger.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
	public static final int MSG_REQUEST_CLIENT_UPDATE = 1;

	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			@Override
			public void onClientUpdated(Messenger clientMessenger) {
				Message m = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
				m.replyTo = clientMessenger;
				try {
					service.send(m);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
	}
}
