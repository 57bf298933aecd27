// Stand-in for the SDK's game helper: init does nothing here.
package com.google.extra;

import android.app.Activity;

public class GameHelper {
    private static GameHelper instance;

    public static GameHelper getInstance() {
        if (instance == null) {
            instance = new GameHelper();
        }
        return instance;
    }

    public void init(Activity activity) {
    }
}
