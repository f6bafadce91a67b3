/*
 * An Android service that refuses binding, since onBind returns null; its nested ViewStateListener
 * hands one visibility flag to whoever implements it.
 */
package com.lanteTec.android.lanteTec.backgroundservices;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The download service of the larger program; nothing in this part starts it.
 */
public class DownloadService extends Service {

    public interface ViewStateListener {
        void onViewStateChanged(boolean visible);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
