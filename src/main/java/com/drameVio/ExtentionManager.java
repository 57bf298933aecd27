/*
 * Keeps one shared list of listeners and calls each of them, in the order they were added, with
 * the activity passed to onResume or onPause. The game activity forwards its own lifecycle calls
 * here, which is how listeners learn of them.
 */
package com.drameVio;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Hands the game activity's onResume and onPause on to every listener that was added.
 */
public class ExtentionManager {
    private static ExtentionManager instance;

    private ArrayList<ActivityListener> listeners = new ArrayList<ActivityListener>();

    public interface ActivityListener {
        void onResume(Activity activity);

        void onPause(Activity activity);
    }

    public static ExtentionManager getInstance() {
        if (instance == null) {
            instance = new ExtentionManager();
        }
        return instance;
    }

    /**
     * Nothing removes a listener, and adding the same one twice makes it get every call twice.
     */
    public void addActivityListener(ActivityListener listener) {
        listeners.add(listener);
    }

    public void onResume(Activity activity) {
        for (ActivityListener listener : listeners) {
            listener.onResume(activity);
        }
    }

    public void onPause(Activity activity) {
        for (ActivityListener listener : listeners) {
            listener.onPause(activity);
        }
    }
}
