package com.lanritor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service MainActivity starts on launch. Nothing in the app gives it work yet.
 */
public class HttpService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
