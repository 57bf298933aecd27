/*
 * Drives the login version of the game under Robolectric and checks its anti-addiction rules.
 * Guests get one hour, minors 90 minutes on a workday and three hours on a holiday, minors get a
 * dialog at the curfew hour, and adults get no dialog at all. Each test seeds the age and the time
 * played into SharedPreferences before the game starts. It then lets the main looper and real time
 * run through TestSupport until a dialog or value appears. Pay limits by age and month total are
 * checked directly on AntiAddictionExt.
 */
package com.drameVio;

import static com.drameVio.TestSupport.MINOR_ID;
import static com.drameVio.TestSupport.await;
import static com.drameVio.TestSupport.idle;
import static com.drameVio.TestSupport.prefs;
import static com.drameVio.TestSupport.startGame;
import static com.drameVio.TestSupport.text;
import static com.drameVio.TestSupport.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.drameVio.login.LoginActivity;
import com.drameVio.login.LoginUtils;
import com.drameVio.login.R;
import com.libPay.PayManager;

import ggb.wb.az.ssbk.ppdfk.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AntiAddictionExtTest {
    private static final String TODAY_USED_UP = "根据国家相关规定，您今日的游戏时长已用完，游戏即将关闭。";

    @Rule
    public TestSupport support = new TestSupport(12);

    /** Starts the game with an age (0: a guest) and the time played in all and today. */
    private static ActivityController<MainActivity> play(int age, long totalMillis, long todayMillis) {
        // Age 0 writes no userAge at all, which is how a guest is stored; all times are in
        // milliseconds.
        if (age != 0) {
            prefs("loginUserAge").edit().putString("userAge", "" + age).commit();
        }
        prefs("AntiAdditionDate").edit().putString("playDate", today("yyyy-MM-dd")).putLong("totalTime", totalMillis).commit();
        prefs("todayTotalTime").edit().putLong("todayTotalTime", todayMillis).commit();
        return startGame(false);
    }

    /**
     * A dismissed dialog is still the latest one, so only a showing dialog counts; awaitDialog
     * therefore waits for something actually on screen.
     */
    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static Dialog awaitDialog() throws InterruptedException {
        await(() -> dialog() != null);
        return dialog();
    }

    @Test
    public void gameHandsResumeAndPauseToListeners() {
        List<String> calls = new ArrayList<>();
        ExtentionManager.getInstance().addActivityListener(new ExtentionManager.ActivityListener() {
            public void onResume(Activity activity) {
                calls.add("resume " + activity.getClass().getSimpleName());
            }

            public void onPause(Activity activity) {
                calls.add("pause " + activity.getClass().getSimpleName());
            }
        });
        // setup() runs the resume that gives the first entry, and pause() then resume() add the
        // other two.
        startGame(false).pause().resume();
        assertEquals(List.of("resume MainActivity", "pause MainActivity", "resume MainActivity"), calls);
    }

    @Test
    public void playTimeIsSavedUploadedAndRaisedToTheServers() throws Exception {
        prefs("todayTotalTime").edit().putLong("intervalTimeTime", 120_000).commit();
        ActivityController<MainActivity> game = play(11, 20_000_000, 1000); // 20,000 s on earlier days
        game.pause();
        // The 120,000 ms of unsent interval time reach the server as 120 s, and the stored
        // interval then goes back to 0.
        await(() -> LoginUtils.getInstance().mOnlineTime == 120
                && prefs("todayTotalTime").getLong("intervalTimeTime", -1) == 0);
        assertTrue(prefs("AntiAdditionDate").getLong("totalTime", 0) >= 20_000_000);
        game.resume();
        long today = prefs("todayTotalTime").getLong("todayTotalTime", 0);
        // The 1,000 ms seeded plus the 120,000 ms interval give the lower bound of 121,000; the
        // upper bound leaves room for the real time spent awaiting.
        assertTrue(today >= 121_000 && today < 200_000);
    }

    @Test
    public void guestPastTheHourGetsTheDialogThatOpensLogin() throws Exception {
        play(0, 3_600_000, 3_600_000);
        Dialog dialog = awaitDialog();
        assertEquals(TODAY_USED_UP, text(dialog.findViewById(R.id.tv_content)));
        // A guest sees the close button and an OK that leads to login; the minor in the next test
        // gets neither.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_close).getVisibility());
        assertEquals("登录", text(dialog.findViewById(R.id.tv_OK)));
        dialog.findViewById(R.id.tv_OK).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void verifiedMinorPastTodaysTimeGetsTheExitDialogWhoseOkEndsTheGame() throws Exception {
        play(11, 6_000_000, 5_400_000);
        Dialog dialog = awaitDialog();
        assertEquals(TODAY_USED_UP, text(dialog.findViewById(R.id.tv_content)));
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.tv_close).getVisibility());
        dialog.findViewById(R.id.tv_OK).performClick();
        // the end of the game waits 2 s on the main looper; the test stops before it
        assertEquals(Duration.ofMillis(SystemClock.uptimeMillis() + 2000),
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // Nothing is started, unlike the guest's OK, which opens LoginActivity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void curfewGivesTheCurfewDialogAtOnce() throws Exception {
        TestSupport.setHour(23);
        // Only 1,000 ms have been played, yet at hour 23 the curfew dialog comes at once.
        play(11, 1000, 1000);
        assertEquals("根据国家出版署防止未成年人沉迷网络游戏的规定，每日22点至次日8点为禁止未成年人玩游戏时间,游戏即将关闭。",
                text(awaitDialog().findViewById(R.id.tv_content)));
    }

    @Test
    public void adultsGetNoDialogAndNoTips() throws Exception {
        TestSupport.setHour(23);
        play(30, 20_000_000, 20_000_000);
        AntiAddictionExt.getInstance().showTipsDialog();
        idle(Duration.ofSeconds(2));
        // Hour 23 and 20,000,000 ms would each stop a minor; the adult gets neither the exit
        // dialog nor the tips, so no dialog was ever created.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void tipsShowTheGuestOrTheMinorText() throws Exception {
        Activity game = play(0, 1000, 1000).get();
        AntiAddictionExt.getInstance().showTipsDialog();
        Dialog tips = dialog();
        assertEquals(game.getString(R.string.login_tips_type0), text(tips.findViewById(R.id.tv_content)));
        tips.findViewById(R.id.tv_OK).performClick();
        assertFalse(tips.isShowing());
        // The stored age is read anew on each call: changing it without restarting the game
        // switches the text to the minor's.
        prefs("loginUserAge").edit().putString("userAge", "11").commit();
        AntiAddictionExt.getInstance().showTipsDialog();
        assertEquals(game.getString(R.string.login_tips_type1), text(dialog().findViewById(R.id.tv_content)));
    }

    @Test
    public void payLimitsFollowTheAgeAndTheMonthsTotal() {
        play(0, 1000, 1000);
        AntiAddictionExt ext = AntiAddictionExt.getInstance();
        PayManager.getInstance().setRecordPriceMonth(30);
        // With 30 already recorded this month, the per-time limits stay at 50 and 100, since 200 -
        // 30 and 400 - 30 both exceed them.
        int[][] cases = { // age, per time, month, can pay 50, can pay 100
            {7, 0, 0, 0, 0}, {10, 50, 200, 1, 0}, {17, 100, 400, 1, 1}, {30, 1_000_000_000, 1_000_000_000, 1, 1}};
        for (int[] c : cases) {
            prefs("loginUserAge").edit().putString("userAge", "" + c[0]).commit();
            // startAntiAddiction re-reads the stored age, so each case calls it after writing the
            // age.
            ext.startAntiAddiction();
            assertEquals("age " + c[0], c[1], ext.getPayPerTimeLimitation(), 0);
            assertEquals("age " + c[0], c[2], ext.getPayMonthLimitation(), 0);
            assertEquals("age " + c[0], c[3] == 1, ext.canPayPerTime(50));
            assertEquals("age " + c[0], c[4] == 1, ext.canPayPerTime(100));
        }
        prefs("loginUserAge").edit().putString("userAge", "17").commit();
        ext.startAntiAddiction();
        PayManager.getInstance().setRecordPriceMonth(380);
        // Age 17 allows 400 a month; with 380 recorded only 20 is left, and the per-time limit
        // drops from 100 to that 20. The limit is inclusive: 20 passes and 30 does not.
        assertEquals(20, ext.getPayPerTimeLimitation(), 0);
        assertFalse(ext.canPayPerTime(30));
        assertTrue(ext.canPayPerTime(20));
    }

    @Test
    public void aHolidayAllowsThreeHoursWhereAWorkdayAllowsNinetyMinutes() throws Exception {
        List<String> holidays = TestSupport.holidays();
        // holidays() returns HolidayUtil's own static list, which the per-test reset does not
        // rebuild, so the finally block must take today out again.
        holidays.add(today("yyyy-MM-dd"));
        try {
            // 6,000,000 ms is 100 minutes: past the 90 of a workday but within the 180 of a
            // holiday.
            ActivityController<MainActivity> game = play(11, 6_000_000, 6_000_000);
            idle(Duration.ofSeconds(2));
            assertNull(dialog());
            holidays.remove(today("yyyy-MM-dd"));
            // Pausing and resuming makes the module check again, this time without the holiday.
            game.pause().resume();
            assertEquals(TODAY_USED_UP, text(awaitDialog().findViewById(R.id.tv_content)));
        } finally {
            holidays.remove(today("yyyy-MM-dd"));
        }
    }

    @Test
    public void dialogsKeepSixtySecondsApartExceptAtCurfew() throws Exception {
        play(0, 3_600_000, 3_600_000);
        Dialog first = awaitDialog();
        first.findViewById(R.id.tv_OK).performClick();
        // Within 2 s of the first dialog a second exit dialog is not shown, so the latest dialog
        // is still the first one.
        AntiAddictionExt.getInstance().showExitDialog(0);
        idle(Duration.ofSeconds(2));
        assertSame(first, ShadowDialog.getLatestDialog());
        TestSupport.setHour(23);
        // At the curfew hour the spacing rule does not hold back the dialog, which shows at once.
        AntiAddictionExt.getInstance().showExitDialog(1);
        assertTrue(text(awaitDialog().findViewById(R.id.tv_content)).endsWith("请您登录。"));
    }

    @Test
    public void aGuestVerifiedAsAMinorPlaysNinetyMinutesInAll() throws Exception {
        play(0, 3_540_000, 1_000);
        // The player becomes a minor mid-session with 60 minutes already counted today. 3,540,000
        // + 60,000 ms ends the guest hour, and 3,600,000 + 1,800,000 ms then reaches the minor's
        // 5,400,000.
        prefs("loginUserAge").edit().putString("userAge", "11").commit();
        prefs("todayTotalTime").edit().putLong("todayTotalTime", 3_600_000).commit();
        idle(Duration.ofSeconds(62)); // the rest of the guest hour, played today: 30 minutes are left
        assertNull(dialog());
        idle(Duration.ofMinutes(30));
        // The OK now carries a plain confirm label rather than the guest's login label, so the
        // dialog treats the player as a minor.
        assertEquals(TODAY_USED_UP, text(awaitDialog().findViewById(R.id.tv_content)));
        assertEquals("确定", text(dialog().findViewById(R.id.tv_OK)));
    }
}
