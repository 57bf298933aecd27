// Stand-in for the Vigame SDK's core manager: runs work on the main thread.
package com.libVigame;

import android.os.Handler;
import android.os.Looper;

public class CoreManager {
    private static CoreManager instance;

    public static CoreManager getInstance() {
        if (instance == null) {
            instance = new CoreManager();
        }
        return instance;
    }

    public void postToUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
