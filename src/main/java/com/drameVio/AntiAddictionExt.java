/*
 * Enforces play-time and spending limits by user age. init must run first: it sets up the
 * activity, the Handler and a Timer, reads the age, and raises the stored totals to the server's
 * online time. The Timer's check every 30 seconds and the activity listener's pause and resume all
 * feed updatePlayTime, which adds elapsed time to totals kept in SharedPreferences.
 * startAntiAddiction turns those totals into Handler timers: a guest limit when no age is known, a
 * daily limit for minors, and a 5-second curfew poll. When a limit or the 22:00–8:00 window is
 * reached, showExitDialog offers login or verification, or ends the process, and the pay methods
 * cap purchases from the month's recorded spending.
 */
package com.drameVio;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.drameVio.login.LoginActivity;
import com.drameVio.login.LoginUtils;
import com.libPay.PayManager;
import com.libVigame.CoreManagerNative;
import com.libVigame.VigameLoader;
import com.libVigame.VigameLog;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AntiAddictionExt {
    private String tag = "AntiAddictionExt";
    private static AntiAddictionExt instance;
    private Activity activity;
    /**
     * Handler() binds to the looper of the thread that calls init; the Timer thread posts all UI
     * work through it.
     */
    private Handler handler;

    /**
     * Single background thread that runs checkTask; that task never touches views itself.
     */
    private Timer timer;

    private int payMinAge = 8; //允许消费的最小年龄8-16岁
    private int payMidAge = 16; //允许消费的最小年龄16-18岁
    private int adultAge = 18; //成年人
    /**
     * 0 when no age is known, -1 when the card check forbids play, otherwise the age in years;
     * getUserAge reads it again from storage at several points.
     */
    private int userAge = 18;  //当前用户年龄
    /**
     * Set in init to the shorter screen side; dialogs take four fifths of it.
     */
    private int dialogWidth; //弹框宽度
    /**
     * Set once an age other than 0 or -1 is found; it selects the minor limits over the guest hour
     * in startAntiAddiction and picks the dialog variant.
     */
    private boolean ageVerified = false; //是否已验证

    //玩家游戏时间
    private int tourLimitMillis = 1 * 60 * 60 * 1000;//非实名验证用户允许玩游戏时长,单位毫秒（游客1小时）
    /**
     * 1 * 90 * 60 * 1000 = 5,400,000 ms. A guest hour played today already counts in today's total.
     */
    private int playLimitMillis = 1 * 90 * 60 * 1000;//未成年玩家允许玩游戏时长,单位毫秒（未成年1个半小时）
    private int holidayPlayLimitMillis = 3 * 60 * 60 * 1000;//未成年玩家节假日允许玩游戏时长,单位毫秒（3小时）
    private int lowerPayLimit = 200; //8-16岁每月充值上限
    private int upperPayLimit = 400; //16-18岁每月充值上限

    /**
     * Start of the span not yet counted; updatePlayTime and onResume reset it so each millisecond
     * is added once.
     */
    private long lastResumeTime = System.currentTimeMillis(); //最后一次onResume时间
    /**
     * Time over all days, mirrored under totalTime; the guest hour is measured against it.
     */
    private long totalPlayMillis = 0;
    /**
     * Today's time, mirrored in the todayTotalTime file and restarted when the date changes.
     */
    private long todayPlayMillis = 0;
    private long intervalMillis = 0;
    /**
     * Last seen server online time in milliseconds; mOnlineTime itself is in seconds.
     */
    private long onlineTimeMillis = 0;
    /**
     * True between onPause and onResume; it stops checkTask and showExitDialog from acting.
     */
    private boolean paused = false;

    /**
     * Runs on the Timer thread, so the dialog is posted to the handler; during play hours it only
     * books the time since the last call.
     */
    private TimerTask checkTask = new TimerTask() {
        public void run() {
            if (!HolidayUtil.getInstance().isPlayGameTime() && !paused) { //不游戏时间
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showExitDialog(1);
                    }
                });
            } else {
                if (!paused) {
                    updatePlayTime("onResume", false);
                }
            }
        }
    };

    /**
     * Fires when the guest allowance is used up. If an age is now known, the daily limits apply to
     * today's total, which holds the guest time played today. Otherwise the user gets the exit
     * dialog with a login or verification button.
     */
    private Runnable tourCheckTask = new Runnable() { //非登录用户定时检测
        @Override
        public void run() {
            userAge = getUserAge();
            // The native card check is consulted only when no age is stored and no login module is
            // present.
            if(userAge == 0 && !hasLoginModule()){
                String ret = CoreManagerNative.nativeCheckCardID();
                userAge = Integer.valueOf(ret);
            }
            Log.i(tag ,"userAge=" + userAge );
            if(userAge != 0 && userAge != -1){
                ageVerified = true;
                startAntiAddiction();
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showExitDialog(0);
                    }
                });
            }
        }
    };

    /**
     * Posted by startAntiAddiction to fire when a minor's daily allowance runs out; flag 0 keeps
     * the layout's default message.
     */
    private Runnable exitTask = new Runnable() { //退出任务
        @Override
        public void run() {
            showExitDialog(0);
        }
    };

    /**
     * Set before the delayed show and cleared only by the login button, so it blocks further exit
     * dialogs while one is up.
     */
    private boolean dialogShowing = false; //是否正在显示弹框
    private long lastDialogTime = 0;//上一次弹框提示时间
    /**
     * Dialogs shown by this class, kept so showExitDialog can close older ones first.
     */
    private ArrayList<Dialog> dialogs = new ArrayList<Dialog>();
    /**
     * Re-posted every 5 s by scheduleDialogCheck, forming a loop that lasts while it is play time.
     */
    private Runnable dialogCheckTask = new Runnable() {
        @Override
        public void run() {
            scheduleDialogCheck();
        }
    };
    /**
     * This prefs file holds totalTime, playDate and the first-run date; today's total and the
     * unsent interval live in a separate file named todayTotalTime.
     */
    private String prefsName = "AntiAdditionDate";
    private String dateKey = "AntiAdditionKey";

    /**
     * Created lazily on the first call; the single instance keeps all state across activities.
     */
    public static AntiAddictionExt getInstance(){
        if(instance == null){
            instance = new AntiAddictionExt();
        }
        return instance;
    }

    public AntiAddictionExt() {

    }

    public void init(Activity activity){
        if (!VigameLoader.getCopyrightFlag()) {
            return;
        }
        this.activity = activity;

        LoginUtils.getInstance().init(activity);
        WindowManager wm = this.activity.getWindowManager();

        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);

        // Example: a 1080 by 2340 screen gives 1080, so dialogs are 864 wide.
        dialogWidth = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;
        if (dialogWidth > height) {
            dialogWidth = height;
        }

        handler = new Handler();
        timer = new Timer();

        // createDialog also switches activity to VigameLoader.mActivity when that is set.
        createDialog();

        // Same age lookup as tourCheckTask; -1 leaves the user unverified.
        userAge = getUserAge();
        if(userAge == 0 && !hasLoginModule()){
            String ret = CoreManagerNative.nativeCheckCardID();
            userAge = Integer.valueOf(ret);
        }
        VigameLog.i(tag ,"userAge=" + userAge);
        //userAge=-1不能玩
        if(userAge != 0 && userAge != -1){
            ageVerified = true;
        }
        // When the server's online time exceeds a stored total, that total is raised to it: 2400 s
        // gives 2,400,000 ms, replacing a stored 1,800,000.
        onlineTimeMillis = LoginUtils.getInstance().mOnlineTime * 1000L;
        Log.i(tag, "firstOnlineTimeMills=" + onlineTimeMillis + ",totalTime=" + getTotalTime());
        if (onlineTimeMillis >= getTodayTotalTime()) {
            todayPlayMillis = onlineTimeMillis;
            saveTodayTotalTime(todayPlayMillis);
        }
        if (onlineTimeMillis >= getTotalTime()) {
            totalPlayMillis = onlineTimeMillis;
            saveTotalTime();
        }
        // Records the first-run date once; after this, checkTask runs right away and then every 30
        // s.
        initPlayDate();

        // 每隔30s检测一次防沉迷
        timer.schedule(checkTask, 0, 30 * 1000);

        // Resume and pause drive the time accounting, so no time is counted while the game is in
        // the background.
        ExtentionManager.getInstance().addActivityListener(new ExtentionManager.ActivityListener(){
            @Override
            public void onResume(Activity activity) {  // 恢复游戏状态
                Log.i(tag, "onResume");
                paused = false;
                // Restarting the span here leaves the time spent paused out of every total.
                lastResumeTime = System.currentTimeMillis();
                totalPlayMillis = getTotalTime();
                // When the online time has changed since it was last seen, today's total grows by
                // the increase. Example: today 1,000,000 with online time moving from 600,000 to
                // 900,000 gives 1,300,000 ms.
                if (onlineTimeMillis != LoginUtils.getInstance().mOnlineTime * 1000L) {
                    todayPlayMillis = getTodayTotalTime() + LoginUtils.getInstance().mOnlineTime * 1000L - onlineTimeMillis;
                    onlineTimeMillis = LoginUtils.getInstance().mOnlineTime * 1000L;
                    saveTotalTime();
                    saveTodayTotalTime(todayPlayMillis);
                } else {
                    todayPlayMillis = getTodayTotalTime();
                }
                Log.i(tag, "onResume,totalTime=" + totalPlayMillis + ",todayTotalTime=" + todayPlayMillis + ",mOnlineTimeMills=" + LoginUtils.getInstance().mOnlineTime * 1000L);
                // Reposts the guest or daily timers from the refreshed totals, since onPause
                // removed them.
                startAntiAddiction();
                if (!HolidayUtil.getInstance().isPlayGameTime()) {
                    showExitDialog(1);
                }
            }
            @Override
            public void onPause(Activity activity) {  // 暂停游戏状态
                Log.i(tag, "onPause");
                // Books and uploads the span before paused is set; the timers are then removed so
                // they cannot fire in the background.
                updatePlayTime("onPause", true);
                paused = true;
                handler.removeCallbacks(tourCheckTask);
                handler.removeCallbacks(exitTask);
            }
        });

    }

    /**
     * Adds the time since lastResumeTime to the all-time total, today's total and the unsent
     * interval. Example: a stored total of 3,570,000 plus 30,000 ms elapsed gives 3,600,000, which
     * reaches the guest hour, so the guest timers are dropped and startAntiAddiction picks the
     * rule for the now-known age.
     */
    private void updatePlayTime(String msg, boolean uploadTime) {
        intervalMillis = System.currentTimeMillis() - lastResumeTime;
        totalPlayMillis = getTotalTime() + intervalMillis;
        saveTotalTime();

        if(totalPlayMillis >= tourLimitMillis){
            handler.removeCallbacks(tourCheckTask);
            handler.removeCallbacks(exitTask);
            startAntiAddiction();
        }

        todayPlayMillis = getTodayTotalTime() + intervalMillis;
        // From here intervalMillis is the accumulated time not yet sent. It is saved, and also
        // uploaded on pause or when the dialog appears.
        intervalMillis = getIntervalTime() + intervalMillis;
        Log.i(tag, msg + ",totalTime=" + totalPlayMillis + ",todayTotalTime=" + todayPlayMillis + ",intervalTime=" + intervalMillis);

        saveIntervalTime(intervalMillis);
        if (uploadTime) {
            uploadPlayTime(intervalMillis);
        }
        saveTodayTotalTime(todayPlayMillis);
        // Resetting the start keeps the next call from counting this span again.
        lastResumeTime = System.currentTimeMillis();
    }

    //上传游戏在线时间
    private void uploadPlayTime(final long interval) {
        // Sent in whole seconds, so anything under 1000 ms is dropped. Once sent, the interval is
        // taken off the stored one, which keeps time saved meanwhile; on failure it stays for the
        // next upload.
        LoginUtils.getInstance().eventTime((int) (interval / 1000), new LoginUtils.ResultCallback() {

            @Override
            public void onResult(int code, String msg, int total) {
                if (code == 0) {
                    saveIntervalTime(getIntervalTime() - interval);
                }
            }
        });
    }

    //开始防沉迷系统（未登录在游戏开始时）
    public void startAntiAddiction(){
        // Reads the age again, then either waits out the rest of the guest hour or, for a minor,
        // waits out the rest of today's allowance and starts the curfew poll; adults get no
        // timers.
        userAge = getUserAge();
        if(userAge > 0){
            ageVerified = true;
        }
        //未年龄验证情况
        if(ageVerified == false){
            handler.removeCallbacks(tourCheckTask);
            // Example: 2,000,000 ms played overall leaves 1,600,000 ms; at or past the hour the
            // check runs at once.
            long delayTimeMills = tourLimitMillis - getTotalTime();
            Log.i(tag, "tour delayTimeMills=" + delayTimeMills);
            if(delayTimeMills > 0){ //游客时长未用完，到时再检测
                handler.postDelayed(tourCheckTask, delayTimeMills);
            } else {
                handler.post(tourCheckTask);
            }
        } else { //已年龄验证情况
            if(userAge < adultAge){
                if(HolidayUtil.getInstance().isPlayGameTime()){
                    if(HolidayUtil.getInstance().todayIsHoliday()){ //法定节假日，游戏时长可达3小时。
                        // The delay is the allowance minus today's total, floored at 0: on a
                        // holiday 10,800,000 − 9,000,000 gives 1,800,000 ms; on a normal day
                        // 5,400,000 − 6,000,000 gives 0, so the dialog is posted at once.
                        handler.postDelayed(exitTask, holidayPlayLimitMillis - getTodayTotalTime() >= 0 ? holidayPlayLimitMillis - getTodayTotalTime() : 0 );
                    } else { //非节假日，游戏时长不得超过1.5个小时
                        handler.postDelayed(exitTask, playLimitMillis - getTodayTotalTime() >= 0 ? playLimitMillis - getTodayTotalTime() : 0);
                    }
                    scheduleDialogCheck();
                } else {
                    // Outside 8:00–22:00 a minor gets the curfew dialog at once.
                    showExitDialog(1);
                }
            }
            else{
                Log.i(tag,"成年人");
            }
        }
    }

    //获取单笔可消费数额
    public double getPayPerTimeLimitation(){
        // Room left this month, capped per purchase. Example: a 16-year-old with 350 spent gets
        // min(400 − 350, 100) = 50. Ages under 8, including 0 and -1, get 0, and adults get
        // 1,000,000,000.
        double amount = 0;
        if(userAge>=payMinAge && userAge<payMidAge){
            amount = lowerPayLimit - PayManager.getInstance().getRecordPriceMonth();
            amount = amount > 50 ? 50 : amount;
        }
        if(userAge >= payMidAge && userAge<adultAge){
            amount = upperPayLimit - PayManager.getInstance().getRecordPriceMonth();
            amount = amount > 100 ? 100 : amount;
        }
        if(userAge >= adultAge) {
            amount = 1000000000;
        }
        return amount;
    }

    /**
     * 根据用户年龄来判断一次性消费数目是否超出
     * @param amount
     * @return true可消费，false不可消费
     */
    public boolean canPayPerTime(int amount) {
        // Ages below 8 are refused and adults are always allowed; minors need the amount within
        // the single cap and the month's total within the monthly cap. Example: a 12-year-old with
        // 180 spent asking for 30 passes the cap of 50, but 210 exceeds 200, so the result is
        // false.
        boolean can = false;
        double monthPay = PayManager.getInstance().getRecordPriceMonth();

        if (this.userAge < this.payMinAge) {
            return can;
        } else if(userAge >= payMinAge && userAge<payMidAge){
            if (amount <= 50 && amount + monthPay <= lowerPayLimit) {
                can = true;
            }
        } else if(userAge >= payMidAge && userAge<adultAge){
            if (amount <= 100 && amount + monthPay <= upperPayLimit) {
                can = true;
            }
        }

        if(this.userAge >= adultAge){
            can = true;
        }

        return can;
    }

    //获取月可消费数额
    public double getPayMonthLimitation(){
        // Monthly cap by age band: 200 or 400 for minors, 1,000,000,000 for adults, 0 under 8.
        double amount = 0;
        if(userAge>=payMinAge && userAge<payMidAge){
            amount = lowerPayLimit;
        }
        if(userAge >= payMidAge && userAge<adultAge){
            amount = upperPayLimit;
        }
        if(userAge >= adultAge) {
            amount = 1000000000;
        }
        return amount;
    }

    /**
     * Shows at most one exit dialog: only for users under 18 (unknown ages 0 and -1 included),
     * only while not paused, and at least 60 s after the last one unless it is curfew. Flag 1
     * swaps in the curfew text; with 0 the layout's own text stays, except in the unverified case
     * without a login module.
     */
    public void showExitDialog(int showLoginFlag){
        if(userAge < adultAge && !dialogShowing && (((System.currentTimeMillis() - lastDialogTime)/1000 >= 60) || !HolidayUtil.getInstance().isPlayGameTime()) && paused == false){
            // Older dialogs, the tips dialog included, are closed so only one shows.
            if (dialogs.size() > 0) {
                for (Dialog dialog : dialogs) {
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                dialogs.clear();
            }

            final Dialog dialog = createDialog();

            // The layout's root must be a ScrollView, or this cast throws.
            ViewGroup contentView = (ScrollView) activity.getLayoutInflater().inflate(com.drameVio.login.R.layout.dialog_selection, null);

            TextView content = contentView.findViewById(com.drameVio.login.R.id.tv_content);
            TextView tvOk = contentView.findViewById(com.drameVio.login.R.id.tv_OK);
            TextView tvClose = contentView.findViewById(com.drameVio.login.R.id.tv_close);

            // Width is four fifths of dialogWidth; height fits the text.
            dialog.setContentView(contentView, new ViewGroup.LayoutParams(dialogWidth * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Close is hidden by default and shown only to unverified users. Both it and the
            // verified OK button end the process.
            tvClose.setVisibility(View.INVISIBLE);
            tvClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    killApp();
                }
            });

            tvOk.setText("确定");

            // A known age or the verified flag means only the quit path is offered.
            if(ageVerified || userAge > 0){//已验证、游客状态且已登录过
                if(showLoginFlag == 1){
                    content.setText("根据国家出版署防止未成年人沉迷网络游戏的规定，每日22点至次日8点为禁止未成年人玩游戏时间,游戏即将关闭。");
                }
                tvOk.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                killApp();
                            }
                        }, 2000);
                    }
                });

            } else { //未验证、游客状态未登录过
                // Unverified users get a way forward: the login screen when the login module
                // exists, otherwise the real-name check.
                tvClose.setVisibility(View.VISIBLE);
                if(!hasLoginModule()){ //当前非登录版本
                    tvOk.setText("实名验证");
                    content.setText("抱歉！根据国家相关规定，未进行实名验证的玩家只能体验游戏1小时，游戏即将关闭");
                } else {
                    tvOk.setText("登录");
                    if(showLoginFlag == 1){
                        content.setText("根据国家出版署防止未成年人沉迷网络游戏的规定，每日22点至次日8点为禁止未成年人玩游戏时间,请您登录。");
                    }
                }
                tvOk.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Loader of this listener's class, used to find CertificationExt when the
                        // login screen cannot start.
                        final ClassLoader loader = this.getClass().getClassLoader();
                        try{
                            dialog.cancel();
                            dialogShowing = false;
                            dialogs.remove(dialog);
                            // If starting the login screen throws, the catch loads
                            // CertificationExt by reflection and calls its init(Activity) instead.
                            activity.startActivity(new Intent(activity , LoginActivity.class));
                        }catch (Exception e){
                            try {
                                Class<?> cs = loader.loadClass("com.drameVio.CertificationExt");
                                Object obj = cs.newInstance();
                                if(obj != null){
                                    dialog.cancel();
                                    dialogShowing = false;
                                    dialogs.remove(dialog);

                                    Method method = cs.getDeclaredMethod("init", Activity.class);
                                    method.invoke(obj, activity);
                                    return;
                                } else {
                                    Toast.makeText(activity,"启动实名验证失败，游戏关闭", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                Toast.makeText(activity,"启动实名验证失败，游戏关闭", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }

            // Set before the 1 s delay so calls in between are refused; lastDialogTime is set only
            // once the dialog appears.
            dialogShowing = true;
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    dialog.show();
                    lastDialogTime = System.currentTimeMillis();
                    dialogs.add(dialog);
                }
            }, 1000);
            // Books and uploads the time played up to the dialog.
            updatePlayTime("showDialog", true);
        } else {
            Log.i(tag, "dialogIsShowing=" + dialogShowing + ",isPasuse=" + paused + ",showDialogIntervalTime=" + (System.currentTimeMillis() - lastDialogTime)/1000 + "s");
        }
    }

    /**
     * During play hours it reposts dialogCheckTask, which calls back here in 5 s; once curfew
     * starts it shows the curfew dialog and stops reposting.
     */
    private void scheduleDialogCheck(){ //延迟进行下一次checkDialog
        if(HolidayUtil.getInstance().isPlayGameTime()){
            handler.postDelayed(dialogCheckTask, 5000);
        } else {
            showExitDialog(1);
        }
    }

    /**
     * Kills each process listed by getRunningAppProcesses other than this one, then this one;
     * System.exit follows in case the process is still running.
     */
    private void killApp(){
        ActivityManager am = (ActivityManager) VigameLoader.mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo ai : list) {
            if (ai.pid != android.os.Process.myPid())
                android.os.Process.killProcess(ai.pid);
        }
        android.os.Process.killProcess(android.os.Process.myPid());

        System.exit(0);
    }

    /**
     * Writes today's yyyy-MM-dd under dateKey only when none is stored, so the first-run date is
     * kept.
     */
    private void initPlayDate(){
        String playDate = getDateKey();
        if(playDate.equals("")){
            SharedPreferences prefs = activity.getSharedPreferences(prefsName, activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = Calendar.getInstance().getTime();
            String strDate = simpleDateFormat.format(date);

            editor.putString(dateKey, strDate);
            editor.apply();
        }
    }

    private String getDateKey(){
        SharedPreferences prefs = activity.getSharedPreferences(prefsName, activity.MODE_PRIVATE);
        return prefs.getString(dateKey, "");
    }

    /**
     * Saves the field, not a parameter, so callers set totalPlayMillis first; apply writes
     * asynchronously.
     */
    private void saveTotalTime(){
        SharedPreferences prefs = activity.getSharedPreferences(prefsName, activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("totalTime", totalPlayMillis);
        editor.apply();
    }

    private long getTotalTime(){
        SharedPreferences prefs = activity.getSharedPreferences(prefsName, activity.MODE_PRIVATE);
        return prefs.getLong("totalTime", 0);
    }

    /**
     * playDate marks which day the todayTotalTime file belongs to; dates follow the device's local
     * calendar.
     */
    private void savePlayDate(){
        SharedPreferences prefs = activity.getSharedPreferences(prefsName, activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = Calendar.getInstance().getTime();
        String strDate = simpleDateFormat.format(date);
        editor.putString("playDate", strDate);
        editor.apply();
    }

    private String getPlayDate(){
        SharedPreferences prefs = activity.getSharedPreferences(prefsName, activity.MODE_PRIVATE);
        return prefs.getString("playDate", "");
    }

    /**
     * On the first save of a new day the whole file is cleared, dropping the old day's total and
     * unsent interval, and playDate moves to today before the write.
     */
    private void saveTodayTotalTime(long todayTime){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = Calendar.getInstance().getTime();
        String strDate = simpleDateFormat.format(date);
        String playDate = getPlayDate();

        SharedPreferences prefs = activity.getSharedPreferences("todayTotalTime", activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if(!strDate.equals(playDate)){ //账户日期变化，累计清零
            editor.clear();
            savePlayDate();
        }
        editor.putLong("todayTotalTime", todayTime);
        editor.apply();
    }

    /**
     * Returns 0 when playDate is not today and stamps today's date, so the day's count restarts
     * from zero.
     */
    private long getTodayTotalTime(){
        long totalTime = 0;
        SharedPreferences prefs = activity.getSharedPreferences("todayTotalTime", activity.MODE_PRIVATE);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = Calendar.getInstance().getTime();
        String strDate = simpleDateFormat.format(date);
        String playDate = getPlayDate();
        if(!strDate.equals(playDate)){ //账户日期变化，累计清零
            savePlayDate();
        } else {
            totalTime = prefs.getLong("todayTotalTime", 0);
        }
        return totalTime;
    }

    /**
     * Same day-change handling as saveTodayTotalTime; the key sits beside today's total and is
     * cleared with it.
     */
    private void saveIntervalTime(long time){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = Calendar.getInstance().getTime();
        String strDate = simpleDateFormat.format(date);
        String playDate = getPlayDate();

        SharedPreferences prefs = activity.getSharedPreferences("todayTotalTime", activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if(!strDate.equals(playDate)){ //账户日期变化，累计清零
            editor.clear();
            savePlayDate();
        }
        editor.putLong("intervalTimeTime", time);
        editor.apply();
    }

    /**
     * Unsent time, or 0 on a new day.
     */
    private long getIntervalTime(){
        long totalTime = 0;
        SharedPreferences prefs = activity.getSharedPreferences("todayTotalTime", activity.MODE_PRIVATE);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = Calendar.getInstance().getTime();
        String strDate = simpleDateFormat.format(date);
        String playDate = getPlayDate();
        if(!strDate.equals(playDate)){ //账户日期变化，累计清零
            savePlayDate();
        } else {
            totalTime = prefs.getLong("intervalTimeTime", 0);
        }
        return totalTime;
    }

    /**
     * A stored "0" means login gave no age; without the login module, the native card check
     * supplies the age instead. Any other stored value is parsed as is.
     */
    private int getUserAge(){
        int userAge = 0;
        SharedPreferences sp = activity.getSharedPreferences("loginUserAge", activity.MODE_PRIVATE);
        String strAge = sp.getString("userAge","0");
        if (null == strAge) {
            strAge = "0";
        }
        if(strAge.equals("0") && !hasLoginModule()) {
            String ret = CoreManagerNative.nativeCheckCardID();
            userAge = Integer.valueOf(ret);
        } else {
            userAge = Integer.valueOf(strAge);
        }
        return userAge;
    }

    /**
     * Not cancelable: back and outside touches do not close it, so only its buttons can. It also
     * swaps activity for VigameLoader.mActivity when that is set.
     */
    private Dialog createDialog() {
        if (VigameLoader.mActivity != null) {
            activity = VigameLoader.mActivity;
        }

        Dialog dialog = new Dialog(activity, com.drameVio.login.R.style.AntiAddictionDialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(null);

            WindowManager.LayoutParams lp = window.getAttributes();
            if (lp != null) {
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.CENTER;
            }
            window.setAttributes(lp);
        }

        return dialog;
    }

    /**
     * Whether LoginActivity is present decides between the login flow and the native card check.
     */
    private boolean hasLoginModule(){
        try {
            Class.forName("com.drameVio.login.LoginActivity");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    //登录提示窗
    private boolean tipsShown = false;
    /**
     * tipsShown is set before the adult check, so adults return early on every call; for minors it
     * is cleared only by OK. Portrait uses the shorter screen side, landscape the longer.
     */
    public void showTipsDialog(){
        if (tipsShown) return;
        tipsShown = true;
        if (VigameLoader.mActivity != null) {
            activity = VigameLoader.mActivity;
        }
        userAge = getUserAge();
        VigameLog.i(tag,"showTipsDialog userAge = "+userAge);
        if(userAge>=adultAge){
            return;
        }
        FrameLayout.LayoutParams layParam = null;
        WindowManager wm = activity.getWindowManager();

        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        if (VigameLoader.isScreenPortrait()) {
            dialogWidth = Math.min(outMetrics.widthPixels, outMetrics.heightPixels);
        } else {
            dialogWidth = Math.max(outMetrics.widthPixels, outMetrics.heightPixels);
        }

        final Dialog dialog = createDialog();

        ViewGroup contentView = (ScrollView) activity.getLayoutInflater().inflate(com.drameVio.login.R.layout.dialog_selection, null);

        TextView content = contentView.findViewById(com.drameVio.login.R.id.tv_content);
        TextView tvOk = contentView.findViewById(com.drameVio.login.R.id.tv_OK);
        TextView tvClose = contentView.findViewById(com.drameVio.login.R.id.tv_close);

        layParam = new FrameLayout.LayoutParams(dialogWidth * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        layParam.gravity = Gravity.CENTER;

        dialog.setContentView(contentView, layParam);
        tvClose.setVisibility(View.INVISIBLE);

        tvOk.setText("确定");
        // Ages 0 and -1 get the not-logged-in text; a known minor age gets the other.
        if(userAge<=0){
            content.setText(com.drameVio.login.R.string.login_tips_type0);
        } else {
            content.setText(com.drameVio.login.R.string.login_tips_type1);
        }
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                dialogs.remove(dialog);
                tipsShown = false;
            }
        });

        // Shown at once, without the exit dialog's delay or its time checks.
        dialog.show();
        dialogs.add(dialog);
    }
}
