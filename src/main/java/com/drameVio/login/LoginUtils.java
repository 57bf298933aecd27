/*
 * Sends account requests (guest, sign-in, sign-up, password reset) and event reports to an auth
 * server, and runs real-name query and certification calls. Each account or event action builds a
 * map of app and device fields from Utils plus the current mUserid, then adds an MD5 sign computed
 * over those fields and secretKey. It passes the map to postRequest, which posts it as
 * Base64-encoded JSON on a new thread and reports the parsed reply through ResultCallback. Replies
 * also update the shared fields mAge, mOnlineTime and mRechageNum on the single instance. Because
 * buildCommonParams reads mUserid, each public action sets mUserid before building its params.
 */
package com.drameVio.login;

import android.content.Context;

import com.google.dmservice.Base64;
import com.google.extra.platform.Utils;
import com.libVigame.VigameLog;
import com.libVigame.base.HttpUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtils {
    private static final String logTag = "LoginUtils";

    private static LoginUtils instance;

    /**
     * Lazily creates the one shared instance on first call, so every caller reads and writes the
     * same mUserid, mAge, mOnlineTime and mRechageNum.
     */
    public static LoginUtils getInstance() {
        if (instance == null) {
            instance = new LoginUtils();
        }
        return instance;
    }

    /**
     * Fills mUserid from the user name stored by SpUtils only while it still holds its initial
     * empty literal, so an id already set by setUserid or login is kept.
     */
    public void init(Context context) {
        if (mUserid == "") {
            mUserid = SpUtils.getInstance(context).getUserName();
        }
    }

    public int getOnlineTime() {
        return mOnlineTime;
    }

    /**
     * result is RSP_FAIL by default or the server's "error" value; age is the reply's "resAge" or
     * 0 when absent.
     */
    public interface ResultCallback {
        void onResult(int result, String msg, int age);
    }

    public static final int RSP_SUCCESS = 0;
    public static final int RSP_FAIL = 1;
    public static final String TYPE_GUEST = "guest";
    public static final String TYPE_LOGIN = "signin";
    public static final String TYPE_REGISTER = "signup";
    public static final String TYPE_RESET = "repwd";
    public static final String TYPE_TIME = "times";
    public static final String TYPE_EVENT = "postdata";
    /**
     * Sent and signed as "userid" only when non-empty; guestLogin clears it.
     */
    public String mUserid = "";
    /**
     * Stays -1 until a reply carries "resAge".
     */
    public int mAge = -1;
    /**
     * Holds the absolute value of the last reply's "times", so a negative server value is stored
     * as positive.
     */
    public int mOnlineTime = 0;
    public int mRechageNum = 0;

    /**
     * Appended last to the signing string and never sent itself, so the server must hold the same
     * key to check "sign".
     */
    private static String secretKey = "YOUR_SIGN_KEY";
    // The auth server; the system property auth.server points it elsewhere, e.g. at a stand-in.
    private static final String server = System.getProperty("auth.server", "https://auth.example:6601");
    /**
     * postRequest appends the API name, e.g. baseUrl + "signin" for login.
     */
    private static final String baseUrl = server + "/auth/";


    public void setUserid(String userid) {
        this.mUserid = userid;
    }

    /**
     * mUserid is set first because buildAuthParams reads it through buildCommonParams.
     */
    public void login(String userid, String pwd, ResultCallback callback) {
        this.mUserid = userid;
        postRequest(TYPE_LOGIN, buildAuthParams(pwd, "", ""), callback);
    }

    public void register(String userid, String pwd, String uname, String uid, ResultCallback callback) {
        this.mUserid = userid;
        postRequest(TYPE_REGISTER, buildAuthParams(pwd, uname, uid), callback);
    }

    /**
     * The security answer travels in the "uid" field, the same slot register uses for its uid
     * argument.
     */
    public void resetPwd(String userid, String newpwd, String answer, ResultCallback callback) {
        this.mUserid = userid;
        postRequest(TYPE_RESET, buildAuthParams(newpwd, "", answer), callback);
    }

    /**
     * Clearing mUserid means no "userid" is sent and it contributes "" to the sign.
     */
    public void guestLogin(ResultCallback callback) {
        mUserid = "";
        postRequest(TYPE_GUEST, buildAuthParams("", "", ""), callback);
    }

    public void eventTime(int time, ResultCallback callback) {
        event(TYPE_TIME, time, callback);
    }

    public void eventFee(int money, ResultCallback callback) {
        event("fee", money, callback);
    }

    /**
     * The value goes into the map as a string and postRequest turns it back into a JSON number;
     * e.g. eventFee(30) posts eventId "fee", eventValue 30 to "postdata".
     */
    public void event(String eventId, int value, ResultCallback callback) {
        postRequest(TYPE_EVENT, buildEventParams(eventId, "" + value), callback);
    }

    /**
     * Builds the fields shared by every signed request; callers add their own fields and must add
     * "sign" last.
     */
    private HashMap<String, String> buildCommonParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("lsn", Utils.get_lsn());
        params.put("appid", Utils.get_appid());
        params.put("pid", Utils.get_prjid());
        params.put("imei", Utils.get_imei());
        params.put("mac", Utils.macaddress());
        if (mUserid != null && mUserid.length() > 0) {
            params.put("userid", mUserid);
        }
        return params;
    }

    private HashMap<String, String> buildAuthParams(String pwd, String uname, String uid) {
        HashMap<String, String> params = buildCommonParams();

        // "pwd" is always present, as "" for guest login, so it is always part of the map.
        params.put("pwd", pwd);
        if (uname != null && uname.length() > 0) {
            params.put("uname", uname);
        }

        if (uid != null && uid.length() > 0) {
            params.put("uid", uid);
        }
        // The sign covers only fields already in the map, so any field added after this line is
        // sent unsigned.
        params.put("sign", signParams(params));
        return params;
    }

    private String getParamOrEmpty(HashMap<String, String> params, String key) {
        // Returns "" for absent keys so optional fields add nothing to the signing string instead
        // of the text "null".
        return params.get(key) != null ? params.get(key) : "";
    }

    private HashMap<String, String> buildEventParams(String eventId, String eventValue) {
        HashMap<String, String> params = buildCommonParams();
        // Event fields are added only together and only for a non-empty id; otherwise the request
        // carries just the common fields.
        if (eventId != null && eventId.length() > 0) {
            params.put("eventId", eventId);
            params.put("eventValue", eventValue);
        }
        params.put("sign", signParams(params));
        return params;
    }

    /**
     * Concatenates values in a fixed order, then the key, and hashes the result; the server must
     * rebuild the same order. Required fields use plain get, so a null value adds the text "null".
     * Example: guest with lsn "L", appid "A", pid "P", imei "I", mac "M" hashes "LAPIM" +
     * secretKey, since userid, pwd, uname, uid and the event fields all add "".
     */
    private String signParams(HashMap<String, String> params) {
        String paramStr = "";
        paramStr += params.get("lsn");
        paramStr += params.get("appid");
        paramStr += params.get("pid");
        paramStr += params.get("imei");
        paramStr += getParamOrEmpty(params, "userid");
        paramStr += getParamOrEmpty(params, "pwd");
        paramStr += getParamOrEmpty(params, "uname");
        paramStr += getParamOrEmpty(params, "uid");
        paramStr += params.get("mac");
        paramStr += getParamOrEmpty(params, "eventId");
        paramStr += getParamOrEmpty(params, "eventValue");
        paramStr += secretKey;
        return md5(paramStr).toLowerCase();
    }

    /**
     * Returns 32 lowercase hex digits, two per digest byte, or "" if the digest cannot be
     * computed.
     */
    public String md5(String str) {
        byte[] digest = null;
        StringBuffer hexstr = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            digest = md.digest(str.getBytes());
            String byteHex = "";
            for (byte b : digest) {
                // Masking turns a signed byte into 0..255: byte -1 gives "ff", byte 10 gives "a",
                // which the next check pads to "0a".
                byteHex = Integer.toHexString(b & 0xFF);
                if (byteHex.length() < 2) {
                    hexstr.append(0);
                }
                hexstr.append(byteHex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return hexstr.toString();
    }

    /**
     * Runs the request on a new thread, so the callback also runs on that worker thread, not the
     * UI thread; it is called exactly once per request.
     */
    private void postRequest(final String api, final HashMap<String, String> params, final ResultCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {

                JSONObject paramsObj = new JSONObject(params);
                try {
                    // eventValue always came from an int in event(), so the parse turns it back
                    // into a JSON number.
                    if(paramsObj.has("eventValue")) {
                        String s = paramsObj.getString("eventValue");
                        paramsObj.remove("eventValue");
                        paramsObj.put("eventValue", Integer.parseInt(s));
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
                // The whole JSON text is Base64-encoded and written as the raw POST body.
                String requestData = Base64.encode(paramsObj.toString().getBytes());
                // Defaults describe a failure ("网络异常"); only a 200 reply with matching fields
                // changes them.
                int resultCode = RSP_FAIL;
                String resultMsg = "网络异常";
                int resultAge = 0;
                BufferedReader reader = null;
                HttpURLConnection conn = null;
                DataOutputStream output = null;
                try {
                    URL url = new URL(baseUrl + api);
                    conn = (HttpURLConnection) url.openConnection();

                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.connect();

                    output = new DataOutputStream(conn.getOutputStream());
                    output.writeBytes(requestData);
                    output.flush();
                    // Any other status code leaves the failure defaults in place.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        reader = new BufferedReader(new InputStreamReader(
                                conn.getInputStream()));
                        StringBuilder responseBody = new StringBuilder();
                        String temp = null;
                        while ((temp = reader.readLine()) != null) {
                            responseBody.append(temp);
                        }
                        String result = responseBody.toString();
                        JSONObject obj = new JSONObject(result);
                        // A 200 reply without "error" stays RSP_FAIL, so success requires the
                        // server to send "error": 0.
                        if (obj.has("error")) {

                            resultCode = obj.getInt("error");
                        }

                        if (obj.has("errmsg")) {
                            resultMsg = obj.getString("errmsg");
                        }

                        if (obj.has("resAge")) {
                            // resAge is both returned to the caller and kept in mAge.
                            resultAge = mAge = obj.getInt("resAge");
                        }

                        if (obj.has("times")) {
                            mOnlineTime = Math.abs(obj.getInt("times"));
                        }

                        if (obj.has("fee")) {
                            mRechageNum = obj.getInt("fee");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    VigameLog.d(logTag, "onResult :   result=" + resultCode + ",msg=" + resultMsg + ",age=" + resultAge + ",mOnlineTime=" + mOnlineTime
                            + ",mRechageNum=" + mRechageNum);
                    if (callback != null) {

                        callback.onResult(resultCode, resultMsg, resultAge);
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {

                            e.printStackTrace();
                        }
                    }
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {

                            e.printStackTrace();
                        }
                    }

                }
            }
        }).start();
    }

    public interface CertificationResult {
        void onResult(String data);
    }

    /**
     * Sends a GET with handle=query and passes the raw reply text to the callback on the worker
     * thread.
     */
    public void check(final CertificationResult callback) {
        new Thread() {
            public void run() {
                // The whole query string is Base64-encoded into the single "value" parameter;
                // these calls carry no sign.
                String path = server + "/realAuth/v2";
                path += "?value=";
                String params = buildQueryString();
                params += "&handle=query";
                String urlParams = Base64.encode(params.getBytes());
                String url = path + urlParams;
                String result = HttpUtil.get(url);
                if (callback != null) {
                    callback.onResult(result);
                }
                VigameLog.i(logTag, "check  data = " + result);
            }
        }.start();
    }

    /**
     * name and cardid are appended as given, without escaping, before the string is
     * Base64-encoded.
     */
    public void certification(final String name, final String cardid, final CertificationResult callback) {
        new Thread() {
            public void run() {
                String path = server + "/realAuth/v2";
                path += "?value=";
                String params = buildQueryString();
                params += "&name=";
                params += name;
                params += "&cardid=";
                params += cardid;
                params += "&handle=auth";
                String urlParams = Base64.encode(params.getBytes());
                String url = path + urlParams;
                String result = HttpUtil.get(url);
                if (callback != null) {
                    callback.onResult(result);
                }
                VigameLog.i(logTag, "certification  data = " + result);
            }
        }.start();
    }

    /**
     * Builds prjid, appid, imei, lsn and mac in that order as "key=value" pairs joined by "&"; no
     * user id is included.
     */
    private String buildQueryString() {
        String params = "";
        params += "prjid=";
        params += Utils.get_prjid();
        params += "&";
        params += "appid=";
        params += Utils.get_appid();
        params += "&";
        params += "imei=";
        params += Utils.get_imei();
        params += "&";
        params += "lsn=";
        params += Utils.get_lsn();
        params += "&";
        params += "mac=";
        params += Utils.macaddress();
        return params;
    }
}
