/*
 * Keeps the user's age, user name and password as strings in one private SharedPreferences file,
 * "loginUserAge". Access goes through a single instance created with the first Context given to
 * getInstance; later contexts are ignored.
 */
package com.drameVio.login;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtils {

    /**
     * 上下文
     */
    private Context context;
    private static SpUtils instance;

    private SpUtils() {

    }

    /**
     * Public, so callers can also build instances apart from the shared one.
     */
    public SpUtils(Context context) {
        this.context = context;
    }

    /**
     * 获得当前类的实例对象
     *
     * @param context 上下文
     * @return 实例自己
     */
    public static SpUtils getInstance(Context context) {
        // Only the first call's context is kept; later calls return the same object whatever
        // context they pass.
        if (instance == null) {
            instance = new SpUtils(context);
        }
        return instance;
    }

    /**
     * 存入玩家的年龄
     *
     * @param num 年龄值
     */
    public void putUserAge(int num) {
        SharedPreferences sp = context.getSharedPreferences("loginUserAge", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Stored as text, e.g. 18 becomes "18".
        editor.putString("userAge", num + "");
        editor.apply();
    }

    public void putUserName(String user) {
        SharedPreferences sp = context.getSharedPreferences("loginUserAge", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Concatenating with "" turns a null user into the text "null".
        editor.putString("userName", user + "");
        editor.apply();
    }

    public String getUserName() {
        SharedPreferences sp = context.getSharedPreferences("loginUserAge", Context.MODE_PRIVATE);
        // Returns "" when no user name has been stored yet.
        return sp.getString("userName", "");
    }

    public void putPassword(String password) {
        SharedPreferences sp = context.getSharedPreferences("loginUserAge", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("password", password + "");
        editor.apply();
    }

    public String getPassword() {
        SharedPreferences sp = context.getSharedPreferences("loginUserAge", Context.MODE_PRIVATE);
        return sp.getString("password", "");
    }

}
