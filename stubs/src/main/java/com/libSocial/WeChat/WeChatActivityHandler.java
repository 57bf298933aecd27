// Stand-in for the social SDK's WeChat callback handler (WeChat sign-in is not here): logs the
// intent it is handed.
package com.libSocial.WeChat;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class WeChatActivityHandler {
    public void onCreate(Activity activity) {
        onNewIntent(activity.getIntent());
    }

    public void onNewIntent(Intent intent) {
        Log.i("WeChatActivityHandler", "intent " + intent.toUri(0));
    }
}
