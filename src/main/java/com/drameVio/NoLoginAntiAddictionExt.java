/*
 * Enforces play-time rules for players without a stored adult age: it restores today's counters
 * and saved credentials, then either waits for the channel's "auth" value and shows a real-name
 * dialog, or resumes the saved account's session. While a session is active, a 10-second Timer and
 * the activity resume/pause listener fold elapsed time into onlineTime through updateTime and
 * flushPlayTime, which persist it and report it to LoginUtils in batches. canPlayTime checks the
 * allowed hours and the tourist, workday and holiday limits, and on a breach shows a dialog that
 * stops accounting until certification or guest login starts a new session through
 * startPlaySession. Dialog work is posted to the UI thread through CoreManager.
 */
package com.drameVio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.dmservice.Base64;
import com.drameVio.login.IdCardUtil;
import com.drameVio.login.LoginUtils;
import com.drameVio.login.R;
import com.libVigame.CoreManager;
import com.libVigame.CoreManagerNative;
import com.libVigame.MmChnlManager;
import com.libVigame.VigameLoader;
import com.libVigame.VigameLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class NoLoginAntiAddictionExt {
    /**
     * Lazily created by getInstance; every listener, callback and timer tick shares this one
     * object's state.
     */
    private static NoLoginAntiAddictionExt instance;
    /**
     * Age from certification, restored from the "loginUserAge" preferences; 0 means not yet known,
     * and 18 or more makes init return without any tracking.
     */
    private int age;
    /**
     * When true, the channel values "auth" and "indulge" are treated as "1", as if the server
     * enabled both checks.
     */
    private boolean skipRemoteCheck = false;
    private static final String TAG = "NoLoginAntiAddictionExt";
    /**
     * Created on the first startPlaySession and scheduled once; later sessions reuse it and only
     * toggle timerActive.
     */
    private Timer playTimer;
    /**
     * Start of the interval not yet added to onlineTime; stays 0 until a session starts, which
     * keeps updateTime and canPlayTime from counting anything before that.
     */
    private long resumeTime = 0;
    /**
     * Milliseconds played today, persisted under "onlineTime" and raised to the server's value
     * after each login so neither side's count is lost.
     */
    private long onlineTime = 0;
    /**
     * Milliseconds played but not yet reported through eventTime; reports subtract what they sent,
     * so this can be nonzero after a report.
     */
    private long durationTime = 0;
    /**
     * True only while a session is counting time; a limit breach or the re-certification dialog
     * clears it, which turns updateTime and the limit checks into no-ops.
     */
    private boolean logined = false;

    private static int hourLimitMs = 60 * 60 * 1000;// 免登陆免费游戏1小时
    private static int workdayLimitMs = 90 * 60 * 1000;// 未成年工作日 游戏时间90分钟
    private static int holidayLimitMs = 3 * 60 * 60 * 1000;// 未成年 节假日  游戏时间3小时
    private static int reportIntervalMs = 6 * 60 * 1000;// 每6分钟上传一次游戏时间

    private ImageView fastCertifyButton;
    private ImageView touristButton;
    private EditText idNameInput;
    private EditText idNumberInput;
    private ImageView closeButton;
    private Dialog dialog;
    private TextView remainingTimeText;
    private TextView addictionNoticeText;


    /**
     * Gates the timer's ticks: set when a session starts or resumes, cleared on pause and on the
     * curfew dialog so the task stops calling canPlayTime.
     */
    private boolean timerActive = false;
    /**
     * Set when a session starts without a known age, which puts the player under the one-hour
     * tourist limit instead of the minor limits.
     */
    private boolean ageUnknown = false;
    private String userId = "";
    private String userPwd = "";

    /**
     * Runs every 10 seconds on the Timer's own thread, so canPlayTime and everything it calls may
     * run off the UI thread.
     */
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            if (timerActive) {
                canPlayTime();
            }
        }
    };

    private NoLoginAntiAddictionExt() {
    }

    public static NoLoginAntiAddictionExt getInstance() {
        if (instance == null) {
            instance = new NoLoginAntiAddictionExt();
        }
        return instance;
    }

    /**
     * Must be called with the game activity before any play; adults stop here, so they never get a
     * listener, timer or dialog.
     */
    public void init(final Activity activity) {
        initData(activity);

        if (age >= 18) {
            return;
        }
        // Resume restarts the interval without counting the paused time; pause adds the elapsed
        // time and stops tick checks.
        ExtentionManager.getInstance().addActivityListener(new ExtentionManager.ActivityListener() {
            @Override
            public void onResume(Activity activity) {
                VigameLog.i(TAG, "onResume");
                updateTime(1);
            }

            @Override
            public void onPause(Activity activity) {
                VigameLog.i(TAG, "onPause");
                updateTime(0);
            }
        });

        // No known age: the auth value may take long to appear, so the wait runs on a new thread
        // instead of blocking the caller.
        if (age <= 0) {
            new Thread() {
                @Override
                public void run() {
                    checkAuth(activity);
                }
            }.start();
        } else if (userId.length() > 0 && canPlayTime()) {
            startPlaySession();
            LoginUtils.getInstance().setUserid(userId);
            // The session already runs on local counters; the login callback only corrects
            // onlineTime upward with the server's count.
            LoginUtils.getInstance().login(userId, userPwd, new LoginUtils.ResultCallback() {
                @Override

                public void onResult(final int result, String msg, int age) {
                    VigameLog.i(TAG, "login" + "  init result = " + result + " msg = " + msg + "  age " + age + "  NetOnlineTime " + LoginUtils.getInstance().getOnlineTime() + " onlinetime = " + onlineTime);

                    if (result == 0) {
                        // The server reports seconds, so it is multiplied by 1000 and kept only if
                        // larger; for example local 600000 ms and server 900 s gives 900000 ms.
                        if (onlineTime < LoginUtils.getInstance().getOnlineTime() * 1000) {
                            onlineTime = LoginUtils.getInstance().getOnlineTime() * 1000;

                        }
                    }
                    else {
                            showToast(msg);
                            // A failure message saying the daily time is used up opens the workday
                            // re-certification dialog, which blocks further play.
                            if (msg.contains("超出") && msg.contains("时长")) {
                                CoreManager.getInstance().postToUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showReCertificateDialog(false, false);

                                    }
                                });
                            }
                        }

                }
            });
        }
    }


    public int getAge() {
        return age;
    }

    /**
     * Persists the age as a string because initData reads it back with Integer.parseInt over a
     * string default of "0".
     */
    private void saveAge(int value) {
        age = value;
        SharedPreferences sp = VigameLoader.getActivity().getSharedPreferences("loginUserAge", Context.MODE_PRIVATE);
        sp.edit().putString("userAge", age + "").apply();
    }

    /**
     * Polls every two seconds with no upper bound until the channel returns a non-null "auth";
     * only "0" skips the login dialog, and an interrupt ends the wait without showing it.
     */
    void checkAuth(Activity activity) {
        try {
            //可能要等很久，这部分放到子线程中

            String auth;
            while (true) {
                auth = MmChnlManager.nativeGetValue("auth");
                if (auth != null) break;
                Thread.sleep(2000);
            }
            VigameLog.i(TAG, "checkAuth" + "  --  " + "auth = " + auth);
            if (skipRemoteCheck) auth = "1";
            if (!auth.equals("0")) showLoginUI();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to the UI thread because checkAuth calls it from the worker thread started in init.
     */
    void showLoginUI() {
        VigameLog.i(TAG, "showUI   ");
        CoreManager.getInstance().postToUiThread(new Runnable() {
            @Override
            public void run() {
                showLoginDialog();
            }
        });
    }

    /**
     * An "indulge" value of "0" returns before logined is set, so no time is counted or limited
     * for this session.
     */
    void startPlaySession() {
        String indulgeValue = MmChnlManager.nativeGetValue("indulge");
        if (skipRemoteCheck) indulgeValue = "1";
        if (indulgeValue.equals("0")) {
            return;
        } else if (playTimer == null) {
            playTimer = new Timer();
            // Starts immediately and repeats every 10 seconds; the task acts only while
            // timerActive is true.
            playTimer.schedule(timerTask, 0, 10 * 1000);
        } else if (age > 18) {
            playTimer.cancel();
        }

        // A known minor age must pass the limits before counting restarts; an unknown age marks
        // the session as tourist.
        if (age > 0) {
            if (!canPlayTime()) {
                return;
            }
        } else {
            ageUnknown = true;
        }
        logined = true;
        timerActive = true;
        // Marks now as the start of the counted interval; the next updateTime or flushPlayTime
        // measures from here.
        resumeTime = System.currentTimeMillis();
    }

    /**
     * Returns true when play may continue; every false return has already posted a blocking
     * dialog, and the limit branches also flush and report the time right away.
     */
    boolean canPlayTime() {
        VigameLog.i(TAG, "canPlayTime");
        // 限制时间段内弹框提示并退出游戏
        if (!HolidayUtil.getInstance().isPlayGameTime()) {
            timerActive = false; // one dialog: the session's timer stops asking
            CoreManager.getInstance().postToUiThread(new Runnable() {
                @Override
                public void run() {
                    VigameLog.i(TAG, "限制时间段内不能继续游戏  弹框提示");
                    new AlertDialog.Builder(VigameLoader.mActivity).setMessage("为了您的健康，未成年人不能在22点到8点之间玩游戏哦！").setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            VigameLoader.mActivity.finish();
                            // Finishing the activity alone would leave the process running, so it
                            // is also exited.
                            System.exit(0);
                        }
                    }).setCancelable(false).create().show();
                }
            });
            return false;
        }

        // Before a session or after a limit was hit there is nothing to count, so only the hour
        // window applies.
        if (logined == false || resumeTime <= 0) {
            return true;
        }
        // Adds the time since resumeTime to the counters and restarts the interval while keeping
        // ticks active; for example 10 s since the last tick adds 10000 ms to onlineTime.
        updateTime(-1);
        // Tourist example: onlineTime of 3595000 ms plus a 10000 ms tick gives 3605000, reaching
        // the 3600000 ms limit, so counting stops and the tourist dialog appears.
        if (ageUnknown && onlineTime >= hourLimitMs) {
            logined = false;
            CoreManager.getInstance().postToUiThread(new Runnable() {
                @Override
                public void run() {
                    // resumeTime was just reset by updateTime, so this flush adds only the few
                    // milliseconds since then and mainly forces the report to go out.
                    flushPlayTime(true);
                    showReCertificateDialog(true, false);
                }
            });
            return false;
        }

        // Holidays allow 3 hours (10800000 ms), other days 90 minutes (5400000 ms); the check runs
        // after tourist sessions were already handled.
        if (HolidayUtil.getInstance().todayIsHoliday()) {
            if (onlineTime >= holidayLimitMs) {
                VigameLog.i(TAG, "未成年 节假日 时长已到上限  弹出实名认证弹框");
                CoreManager.getInstance().postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        flushPlayTime(true);
                        showReCertificateDialog(false, true);
                    }
                });
                return false;
            }
        }else {
            if (onlineTime >= workdayLimitMs) {
                VigameLog.i(TAG, "未成年 工作日 时长已到上限  弹出实名认证弹框");
                CoreManager.getInstance().postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        flushPlayTime(true);
                        showReCertificateDialog(false, false);
                    }
                });
                return false;
            }
        }
        return true;
    }

    /**
     * Reads everything from the "dn_antiaddiction" preferences except the age, which is in
     * "loginUserAge" of VigameLoader's activity.
     */
    void initData(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences("dn_antiaddiction", Context.MODE_PRIVATE);
        userId = sp.getString("userid", "");
        userPwd = sp.getString("userpwd", "");
        String date = sp.getString("prevDate", "");
        // The day key is yyyyMMdd, so the counters roll over at local midnight of the day the game
        // is started.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        String c_date = simpleDateFormat.format(new Date(System.currentTimeMillis()));


        age = Integer.parseInt(VigameLoader.getActivity().getSharedPreferences("loginUserAge", Context.MODE_PRIVATE).getString("userAge", "0"));


        VigameLog.i(TAG, "initData ---- start  ");
        VigameLog.i(TAG, "age = " + age);
        VigameLog.i(TAG, "userid = " + userId);
        VigameLog.i(TAG, "userpwd = " + (userPwd.length() > 0 ? "***" : ""));
        VigameLog.i(TAG, "prevDate = " + date);
        VigameLog.i(TAG, "c_date = " + c_date);
        // Same day: restores both counters; "druationTime" is the key spelled as stored elsewhere,
        // and changing it would lose saved values.
        if (date.equals(c_date)) {
            onlineTime = sp.getLong("onlineTime", 0);
            durationTime = sp.getLong("druationTime", 0);
            VigameLog.i(TAG, "onlineTime = " + onlineTime);
            VigameLog.i(TAG, "druationTime = " + durationTime);
            VigameLog.i(TAG, "initData ---- end  ");
            return;
        }
        // A new day zeroes the stored counters and records today; the in-memory fields are left as
        // they are, 0 on a fresh instance.
        sp.edit().putLong("onlineTime", 0).apply();
        sp.edit().putLong("druationTime", 0).apply();
        sp.edit().putString("prevDate", c_date).apply();
        VigameLog.i(TAG, "initData ---- end  ");
    }


    /**
     * Stores the credentials from certification so the next start can log in again through init
     * without showing the dialog.
     */
    void saveAccount(String userid, String pwd) {
        userId = userid;
        userPwd = pwd;
        Activity activity = VigameLoader.getActivity();
        SharedPreferences sp = activity.getSharedPreferences("dn_antiaddiction", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("userid", userid);
        editor.putString("userpwd", pwd);
        editor.apply();
        LoginUtils.getInstance().setUserid(userid);
    }

    /**
     * Whatever the login result, the larger of local and server time is kept and a session is
     * started.
     */
    void reloginUser() {
        LoginUtils.getInstance().login(userId, userPwd, new LoginUtils.ResultCallback() {
            @Override

            public void onResult(final int result, String msg, int age) {
                VigameLog.i(TAG, "loginUser" + "   result = " + result + " msg = " + msg + "  age " + age + "  NetOnlineTime " + LoginUtils.getInstance().getOnlineTime() + " onlinetime = " + onlineTime);

                if (onlineTime < LoginUtils.getInstance().getOnlineTime() * 1000) {
                    onlineTime = LoginUtils.getInstance().getOnlineTime() * 1000;
                }
                startPlaySession();
            }
        });
    }

    /**
     * flag 1 means resume, 0 means pause, -1 means a timer tick; nothing happens unless a session
     * is active.
     */
    void updateTime(int flag) {
        VigameLog.i(TAG, " updateTime" + "  flag = " + flag + " logined  = " + logined + "   resumeTime = " + resumeTime);
        if (logined != false && resumeTime > 0) {
            // On resume the paused time is not added; pause and tick both fold the elapsed
            // interval into the counters.
            if (flag != 1) flushPlayTime(false);
            // Only pause stops the ticks; resume and tick keep them running.
            timerActive = flag != 0;
            // Restarting the interval is required after every flush, or the same time would be
            // counted again on the next call.
            resumeTime = System.currentTimeMillis();
            VigameLog.i(TAG, " updateTime " + "  onlineTime  = " + onlineTime + "   druationTime = " + durationTime);
        }
    }

    /**
     * Adds the time since resumeTime to both counters but does not reset resumeTime; callers must
     * do that.
     */
    void flushPlayTime(boolean immediate) {
        long dur = System.currentTimeMillis() - resumeTime;
        onlineTime += dur;
        durationTime += dur;
        // Reports once at least 6 minutes (360000 ms) are unreported, or right away when asked.
        if (durationTime >= reportIntervalMs || immediate) {
            // The snapshot is subtracted on success instead of zeroing, so time added while the
            // request runs stays; for example reporting 370000 ms while 10000 more accrue leaves
            // 10000 ms.
            final long reportedTime = durationTime;
            // The server receives whole seconds, so 370500 ms is sent as 370.
            LoginUtils.getInstance().eventTime((int) (reportedTime / 1000), new LoginUtils.ResultCallback() {
                @Override
                public void onResult(int result, String msg, int age) {
                    VigameLog.i(TAG, " eventTime" + "   result  = " + result + "   msg = " + msg + " age =" + age);
                    if (result == 0) {
                        durationTime -= reportedTime;
                        VigameLoader.getActivity().getSharedPreferences("dn_antiaddiction", Context.MODE_PRIVATE).edit().putLong("druationTime", durationTime).apply();
                    }

                }
            });
        }
        // Both counters are persisted on every flush, even when nothing was reported, so a killed
        // process resumes from here on the same day.
        Activity activity = VigameLoader.getActivity();
        SharedPreferences sharedPreferences = activity.getSharedPreferences("dn_antiaddiction", Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong("onlineTime", onlineTime).apply();
        sharedPreferences.edit().putLong("druationTime", durationTime).apply();
    }

    /**
     * Posts to the UI thread so timer ticks and network callbacks can call it from any thread.
     */
    void showToast(final String msg) {

        CoreManager.getInstance().postToUiThread(new Runnable() {
            @Override
            public void run() {
                Toast mToast = Toast.makeText(VigameLoader.getActivity(), msg, Toast.LENGTH_SHORT);
                mToast.setGravity(Gravity.CENTER, 0, 0);
                mToast.show();
            }
        });
    }

    /**
     * Must run on the UI thread; it replaces any open dialog and fills the view fields that
     * bindDialogListeners reads right after.
     */
    public void showLoginDialog() {
        // 如果dialog不为空,关闭dialog
        if (dialog != null) {
            dialog.dismiss();
        }
        // 实例化dialog
        dialog = new Dialog(VigameLoader.mActivity, R.style.FastDialog);
        // The dialog cannot be dismissed with back or outside taps; it closes only through
        // certification or guest login.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // 自定义布局
        FrameLayout view = (FrameLayout) (VigameLoader.mActivity.getLayoutInflater().inflate(R.layout.dialog_ex_certificate1, null));
        closeButton = view.findViewById(R.id.img_close);
        idNameInput = view.findViewById(R.id.et_IdCardName);
        idNumberInput = view.findViewById(R.id.et_IdCardNumber);
        fastCertifyButton = view.findViewById(R.id.img_fast_certificate);
        touristButton = view.findViewById(R.id.img_tourist_login);
        remainingTimeText = view.findViewById(R.id.tv_remaining_time);
        addictionNoticeText = view.findViewById(R.id.tv_addiction_notice);

        //根据屏幕大小调整布局大小 - 获取屏幕宽、高用的
        WindowManager wm = VigameLoader.mActivity.getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // The root fills the screen, and the scroll container gets 90% of the shorter side:
        // 1080x1920 portrait gives 972, and 2400x1080 landscape also gives 972.
        dialog.setContentView(view, new FrameLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels));
        ScrollView scrollView = view.findViewById(R.id.sl_container);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.width = metrics.widthPixels * 9 / 10;
        if (metrics.widthPixels > metrics.heightPixels) {
            //横屏
            frameLayoutParams.width = metrics.heightPixels * 9 / 10;
        }
        frameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        scrollView.setLayoutParams(frameLayoutParams);


        dialog.show();

        // Listeners are bound after the fields above are set, since bindDialogListeners reads
        // them.
        bindDialogListeners();

        //未成年倒计时，读取online剩余时间
        long time = onlineTime;
        if (time > hourLimitMs) time = hourLimitMs;
        time = hourLimitMs - time;
        // Because of the clamp the hour part is 0 or 1, so a single digit after the leading "0" is
        // enough.
        String remainTimeFormat = "剩余时长：0" + time / (1000 * 60 * 60) + ":";

        int min = (int) (time / (1000 * 60)) % 60;
        int sec = (int) (time / 1000) % 60;
        remainTimeFormat += (min < 10 ? "0" : "") + min + ":";
        remainTimeFormat += (sec < 10 ? "0" : "") + sec;
        remainingTimeText.setText(remainTimeFormat);
    }

    /**
     * 显示重新实名认证弹框
     *
     * @param isTourist 游客时长已到上限
     * @param isHoliday 节假日时长已到上限
     */
    public void showReCertificateDialog(boolean isTourist, boolean isHoliday) {
        // Stops counting right away, so timer ticks and resume/pause do nothing until a new
        // session starts.
        logined = false;
        // 如果dialog不为空,关闭dialog
        if (dialog != null) {
            dialog.dismiss();
        }
        // 实例化dialog
        dialog = new Dialog(VigameLoader.mActivity, R.style.FastDialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // 自定义布局
        FrameLayout view = (FrameLayout) (VigameLoader.mActivity.getLayoutInflater().inflate(R.layout.dialog_ex_certificate2, null));
        closeButton = view.findViewById(R.id.img_close);
        idNameInput = view.findViewById(R.id.et_IdCardName);
        idNumberInput = view.findViewById(R.id.et_IdCardNumber);
        fastCertifyButton = view.findViewById(R.id.img_fast_certificate);
        addictionNoticeText = view.findViewById(R.id.tv_addiction_notice);
        TextView loginTitle = view.findViewById(R.id.login_tv_title);
        TextView loginDes = view.findViewById(R.id.login_tv_des);



        //根据屏幕大小调整布局大小 - 获取屏幕宽、高用的
        WindowManager wm = VigameLoader.mActivity.getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        dialog.setContentView(view, new FrameLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels));
        ScrollView scrollView = view.findViewById(R.id.sl_container);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.width = metrics.widthPixels * 9 / 10;
        if (metrics.widthPixels > metrics.heightPixels) {
            //横屏
            frameLayoutParams.width = metrics.heightPixels * 9 / 10;
        }
        frameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        scrollView.setLayoutParams(frameLayoutParams);

        dialog.show();
        bindDialogListeners();
        // The tourist variant also changes the confirm button's image; the child variant picks the
        // holiday or workday text.
        if (isTourist) {
            fastCertifyButton.setImageResource(R.drawable.selector_fast_certificate);
            loginTitle.setText(R.string.login_title_tourist);
            loginDes.setText(R.string.login_desc_tourist);
        } else {
            loginTitle.setText(R.string.login_title_child);
            if (isHoliday) {
                loginDes.setText(R.string.login_desc_child_holiday);
            } else {
                loginDes.setText(R.string.login_desc_child);
            }
        }

    }

    /**
     * Binds to whichever views the last dialog builder stored in the fields.
     */
    private void bindDialogListeners() {
        // The close button is bound but hidden, so the player cannot leave the dialog through it.
        closeButton.setVisibility(View.INVISIBLE);
        // 监听关闭按钮
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        // 监听确定按钮
        fastCertifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = idNameInput.getText().toString().trim();
                String idNumber = idNumberInput.getText().toString().trim();
                // 如果当前未输入姓名或身份证号码
                if (name.length() == 0) {
                    showToast("姓名不能为空");
                    return;
                }
                if (idNumber.length() == 0) {
                    showToast("身份证号不能为空");
                    return;
                }
                // IdCardUtil returns "correct" for a valid number and otherwise a message that is
                // shown as is.
                String result = IdCardUtil.IdentityCardVerification(idNumber);

                if (!result.equals("correct")) {
                    showToast(result);
                    return;
                }
                LoginUtils.getInstance().certification(name, idNumber, new LoginUtils.CertificationResult() {
                    @Override
                    public void onResult(String sData) {
                        try {
                            JSONObject jsonObject = new JSONObject(sData);
                            VigameLog.i(TAG, "showUI" + " onResult  --  " + "data = " + sData);
                            // Success needs "ret" 0 and a "body" holding Base64-encoded JSON with
                            // the age and, for minors, the account data.
                            if (jsonObject.has("ret")) {
                                if (jsonObject.getInt("ret") == 0 && jsonObject.has("body")) {
                                    String dataB64 = jsonObject.getString("body");
                                    String data = new String(Base64.decode(dataB64));
                                    jsonObject = new JSONObject(data);
                                    if (jsonObject.has("age")) {
                                        saveAge(jsonObject.getInt("age"));
                                        // Only minors get an account and a session; adults just
                                        // have their age saved, so the next init returns early.
                                        if (age < 18) {
                                            saveAccount(jsonObject.getString("userid"), jsonObject.getString("pwd"));
                                            startPlaySession();
                                            // A "change" of 1 zeroes both counters after the
                                            // session starts, so that account begins from no local
                                            // time; reloginUser then raises it to the server's
                                            // count.
                                            if (jsonObject.getInt("change") == 1) {
                                                onlineTime = 0;
                                                durationTime = 0;
                                            }
                                            reloginUser();
                                        }
                                    }
                                    // Runs whenever "ret" is 0 with a body, including for adults
                                    // and for bodies without "age".
                                    CoreManager.getInstance().postToUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.cancel();
                                            showToast("实名认证成功！");
                                        }
                                    });
                                } else if (jsonObject.has("msg")) {
                                    VigameLog.i(TAG, jsonObject.getString("msg"));
                                    showToast("实名认证失败！");
                                }
                            } else {
                                VigameLog.i(TAG, "实名认证失败");
                                showToast("实名认证失败！");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        if (touristButton != null) {
            touristButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guest login keeps age at 0, so startPlaySession treats the session as
                    // tourist with the one-hour limit.
                    LoginUtils.getInstance().guestLogin(new LoginUtils.ResultCallback() {
                        @Override
                        public void onResult(final int result, String msg, int age) {
                            VigameLog.i(TAG, "touristBtn" + " onResult  --  " + "result = " + result + "  msg = " + msg + " age = " + age + " onlinetime =" + LoginUtils.getInstance().getOnlineTime());
                            if (result == 0) {

                                if (onlineTime < LoginUtils.getInstance().getOnlineTime() * 1000) {
                                    onlineTime = LoginUtils.getInstance().getOnlineTime() * 1000;
                                }
                                CoreManager.getInstance().postToUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Started on the UI thread before closing, so the session
                                        // is running by the time the dialog is gone.
                                        startPlaySession();
                                        // 关闭弹窗
                                        dialog.cancel();
                                    }
                                });

                            } else {
                                CoreManager.getInstance().postToUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On failure the server's time, if any, refreshes the
                                        // countdown with the same clamped one-hour formula, and
                                        // its message is shown.
                                        if (LoginUtils.getInstance().getOnlineTime() > 0) {
                                            int time = LoginUtils.getInstance().getOnlineTime() * 1000;
                                            if (time > hourLimitMs) time = hourLimitMs;
                                            time = hourLimitMs - time;
                                            String remainTimeFormat = "剩余时长：0" + time / (1000 * 60 * 60) + ":";

                                            int min = time / (1000 * 60) % 60;
                                            int sec = time / 1000 % 60;
                                            remainTimeFormat += (min < 10 ? "0" : "") + min + ":";
                                            remainTimeFormat += (sec < 10 ? "0" : "") + sec;
                                            remainingTimeText.setText(remainTimeFormat);
                                        }
                                    }
                                });
                                showToast(msg);
                            }
                        }
                    });
                }
            });
        }
        // Opens an external notice page in the system's handler through CoreManagerNative.
        addictionNoticeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://www.sapprft.gov.cn/sapprft/contents/6588/407807.shtml";
                CoreManagerNative.openUrl(url);

            }
        });


    }
}
