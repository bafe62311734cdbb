/*
 * Stand-in for the Play APK-expansion downloader library (the Play store's download service with its
 * licence check, not served by any registry): 
 * the download service. Its licence check always refuses, so it reports
 * STATE_FAILED_UNLICENSED to its clients and downloads nothing.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.util.ArrayList;
import java.util.List;

public abstract class DownloaderService extends IntentService {
	private static final List<Messenger> clients = new ArrayList<Messenger>();
	private static int state = IDownloaderClient.STATE_IDLE;
	private static Messenger messenger;

	public DownloaderService() {
		super("DownloaderService");
	}

	/**
	 * The key, salt and alarm receiver are never read in this stub; the library uses them for its
	 * licence check and its download alarms.
	 */
	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	protected void onHandleIntent(Intent intent) {
		// The licence server can't be had: the licence check always refuses.
		setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
	}

	/** The service's messenger: a client update registers the client and sends it the state. */
	public static synchronized Messenger messenger() {
		if (messenger == null) messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE && msg.replyTo != null) {
					synchronized (clients) { if (!clients.contains(msg.replyTo)) clients.add(msg.replyTo); }
					send(msg.replyTo, state);
				}
			}
		});
		return messenger;
	}

	public static void removeClient(Messenger client) {
		synchronized (clients) { clients.remove(client); }
	}

	private static void setState(int newState) {
		state = newState;
		synchronized (clients) { for (Messenger m : clients) send(m, newState); }
	}

	private static void send(Messenger client, int newState) {
		try {
			client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, newState, 0));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
