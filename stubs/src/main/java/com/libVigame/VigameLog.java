// Stand-in for the Vigame SDK's logger: writes to android.util.Log.
package com.libVigame;

import android.util.Log;

public class VigameLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
