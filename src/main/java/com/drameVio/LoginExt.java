/*
 * Offers a no-argument constructor and an init(Activity) that does nothing.
 */
package com.drameVio;

import android.app.Activity;

public class LoginExt {
    public LoginExt() {

    }

    public void init(Activity activity){
    }
}
