/*
 * Base activity for the login screens: it gives each one a main-thread Handler, a helper that
 * shows a short toast centred on screen, and three reusable hint runnables that subclasses post
 * with a delay from their text watchers. A static UserNameCallBack is shared by every instance, so
 * one screen can push a user name into another.
 */
package com.drameVio.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

public class BaseActivity extends Activity {

    protected Handler handler;

    protected ProgressDialog progressDialog;
    /**
     * Static, so it is shared by all screens: LoginActivity stores itself here and
     * FindPasswordActivity calls it after a reset succeeds.
     */
    protected static UserNameCallBack userNameCallBack;

    /**
     * Holds the latest ID-card check result. idCardErrorRunnable reads it when it runs, not when
     * it is posted, so it always shows the newest message.
     */
    protected String verifyResult = "";

    public interface UserNameCallBack {
        void returnUserName(String userName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, so showToast works only after onCreate has run.
        handler = new Handler();
    }

    protected void showToast(final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * These are kept as fields so that the same instance can be passed to removeCallbacks to
     * cancel a pending hint.
     */
    protected Runnable emailHintRunnable = new Runnable() {
        @Override
        public void run() {
            showToast("请输入邮箱格式的用户名");
        }
    };

    protected Runnable passwordMismatchRunnable = new Runnable() {
        @Override
        public void run() {
            showToast("前后密码输入不一致");
        }
    };

    protected Runnable idCardErrorRunnable = new Runnable() {
        @Override
        public void run() {
            showToast(verifyResult);
        }
    };
}
