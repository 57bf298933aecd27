// Stand-in for the Vigame SDK's loader (the host program): the game activity it keeps, and the calls
// this module makes on it.
package com.libVigame;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

public class VigameLoader {
    public static Activity mActivity;

    public static Activity getActivity() {
        return mActivity;
    }

    // The edition in which the anti-addiction rules apply.
    public static boolean getCopyrightFlag() {
        return true;
    }

    // Brings the game's launcher activity back to the front.
    public static void launchMainActivity(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    public static boolean isScreenPortrait() {
        return mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
