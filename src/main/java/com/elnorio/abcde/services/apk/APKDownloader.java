/*
 * Gives the expansion-file DownloaderService its public key and salt from APK, and names
 * APKReceiver as its alarm receiver.
 */
package com.elnorio.abcde.services.apk;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class APKDownloader extends DownloaderService {
    public String getPublicKey() {
        return APK.BASE64_PUBLIC_KEY;
    }

    public byte[] getSALT() {
        return APK.SALT;
    }

    public String getAlarmReceiverClassName() {
        return APKReceiver.class.getName();
    }
}
