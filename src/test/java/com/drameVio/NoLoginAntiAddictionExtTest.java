/*
 * Drives the no-login version of the game, started with the noLogin extra. Here
 * NoLoginAntiAddictionExt asks for real-name certification in a dialog instead of an account
 * login. Tests seed today's online and unsent time into the dn_antiaddiction preferences. They
 * then check which dialog appears, what certification does with the server's answer, when a play
 * session's timer starts, and when unsent time is uploaded. Several dialogs share the
 * latest-dialog slot, so each is told apart by a view that only its layout contains.
 */
package com.drameVio;

import static com.drameVio.TestSupport.ADULT_ID;
import static com.drameVio.TestSupport.MINOR_ID;
import static com.drameVio.TestSupport.await;
import static com.drameVio.TestSupport.awaitToast;
import static com.drameVio.TestSupport.call;
import static com.drameVio.TestSupport.prefs;
import static com.drameVio.TestSupport.startGame;
import static com.drameVio.TestSupport.text;
import static com.drameVio.TestSupport.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import com.drameVio.login.LoginUtils;
import com.drameVio.login.R;

import ggb.wb.az.ssbk.ppdfk.MainActivity;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NoLoginAntiAddictionExtTest {
    @Rule
    public TestSupport support = new TestSupport(12);

    /** Starts the game's no-login version with the time played today and not yet uploaded. */
    private static ActivityController<MainActivity> play(long onlineMillis, long unsentMillis) {
        // Both times are in milliseconds; the unsent time is stored under the key druationTime,
        // while the class field is durationTime.
        prefs("dn_antiaddiction").edit().putString("prevDate", today("yyyyMMdd"))
                .putLong("onlineTime", onlineMillis).putLong("druationTime", unsentMillis).commit();
        return startGame(true);
    }

    /** The same for a minor whose account the server made at an earlier certification. */
    private static ActivityController<MainActivity> playAsSavedMinor(long onlineMillis, long unsentMillis) throws Exception {
        // The server works out the age from the ID number's birth date. The await below checks for
        // that value on LoginUtils after the game starts with the saved userid and userpwd.
        call(cb -> LoginUtils.getInstance().register("kid@mail.cn", "pw1", "张三", MINOR_ID, cb));
        prefs("loginUserAge").edit().putString("userAge", "11").commit();
        prefs("dn_antiaddiction").edit().putString("userid", "kid@mail.cn").putString("userpwd", "pw1").commit();
        ActivityController<MainActivity> game = play(onlineMillis, unsentMillis);
        await(() -> LoginUtils.getInstance().mAge == TestSupport.age(2015, 6, 1)); // signed in again
        return game;
    }

    private static Dialog awaitDialog(int viewId) throws InterruptedException {
        // A showing dialog without viewId does not count, so the wait passes over other kinds of
        // dialog.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Clicking the fast-certificate image submits whatever was set, empty fields included, so one
     * dialog can be reused for each check.
     */
    private static void certify(Dialog dialog, String name, String id) {
        ((EditText) dialog.findViewById(R.id.et_IdCardName)).setText(name);
        ((EditText) dialog.findViewById(R.id.et_IdCardNumber)).setText(id);
        dialog.findViewById(R.id.img_fast_certificate).performClick();
    }

    @Test
    public void unknownAgeGetsTheCertificationDialogWithTheGuestTimeLeft() throws Exception {
        play(600_000, 0);
        // 600,000 ms played is 10 minutes, which leaves 50 of the guest hour.
        assertEquals("剩余时长：00:50:00", text(awaitDialog(R.id.tv_remaining_time).findViewById(R.id.tv_remaining_time)));
    }

    @Test
    public void noCertificationWhereTheChannelAsksNone() throws Exception {
        // The property is cleared in finally so that the setting reaches no later test.
        System.setProperty("chnl.auth", "0");
        try {
            play(0, 0);
            // The real-time sleep gives background work a chance to run before the looper is
            // idled, so a late dialog would still be caught.
            Thread.sleep(300);
            TestSupport.idle(java.time.Duration.ofSeconds(1));
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            System.clearProperty("chnl.auth");
        }
    }

    @Test
    public void certifyChecksNameAndIdNumber() throws Exception {
        play(0, 0);
        Dialog dialog = awaitDialog(R.id.tv_remaining_time);
        certify(dialog, "", MINOR_ID);
        awaitToast("姓名不能为空");
        certify(dialog, "张三", "");
        awaitToast("身份证号不能为空");
        // A bad check digit brings IdCardUtil's own message, and the dialog stays open for another
        // try.
        certify(dialog, "张三", "110101199003071234");
        awaitToast("身份证校验码错误");
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aCertifiedMinorGetsTheServersAccountAndAPlaySession() throws Exception {
        play(0, 0);
        Dialog dialog = awaitDialog(R.id.tv_remaining_time);
        certify(dialog, "张三", MINOR_ID);
        awaitToast("实名认证成功！");
        assertFalse(dialog.isShowing());
        // The stored age is the server's, taken from the ID number's birth date, not one typed in.
        assertEquals("" + TestSupport.age(2015, 6, 1), prefs("loginUserAge").getString("userAge", ""));
        String userid = prefs("dn_antiaddiction").getString("userid", "");
        assertTrue(userid.length() > 0);
        await(() -> LoginUtils.getInstance().mAge == TestSupport.age(2015, 6, 1)); // signed in with the server's account
        assertEquals(userid, LoginUtils.getInstance().mUserid);
        // A non-null playTimer means a play session has started.
        assertNotNull(TestSupport.get(NoLoginAntiAddictionExt.getInstance(), "playTimer"));
    }

    @Test
    public void aCertifiedAdultPlaysWithoutASession() throws Exception {
        play(0, 0);
        Dialog dialog = awaitDialog(R.id.tv_remaining_time);
        certify(dialog, "李四", ADULT_ID);
        awaitToast("实名认证成功！");
        assertFalse(dialog.isShowing());
        assertEquals(TestSupport.age(1990, 3, 7), NoLoginAntiAddictionExt.getInstance().getAge());
        // An adult is given no server account and no playTimer, so no play time is counted.
        assertEquals("", prefs("dn_antiaddiction").getString("userid", ""));
        assertNull(TestSupport.get(NoLoginAntiAddictionExt.getInstance(), "playTimer"));
    }

    @Test
    public void touristButtonStartsASessionOrShowsTheServersRefusal() throws Exception {
        play(0, 0);
        Dialog dialog = awaitDialog(R.id.img_tourist_login);
        // The first tourist click, with no time reported yet, closes the dialog and starts the
        // session timer.
        dialog.findViewById(R.id.img_tourist_login).performClick();
        await(() -> !dialog.isShowing());
        assertNotNull(TestSupport.get(NoLoginAntiAddictionExt.getInstance(), "playTimer"));

        // Reporting 3,600 s to the server uses up the guest hour, so the next tourist attempt is
        // refused and the remaining time reads zero.
        call(cb -> LoginUtils.getInstance().eventTime(3600, cb));
        NoLoginAntiAddictionExt.getInstance().showLoginDialog();
        Dialog again = awaitDialog(R.id.img_tourist_login);
        again.findViewById(R.id.img_tourist_login).performClick();
        awaitToast("超出游客体验时长");
        assertEquals("剩余时长：00:00:00", text(again.findViewById(R.id.tv_remaining_time)));
        assertTrue(again.isShowing());
    }

    @Test
    public void aGuestPastTheHourIsAskedToCertifyAndTheTimeIsUploaded() throws Exception {
        play(3_600_000, 60_000);
        Dialog dialog = awaitDialog(R.id.img_tourist_login);
        dialog.findViewById(R.id.img_tourist_login).performClick();
        await(() -> !dialog.isShowing());
        // With the guest hour used up, canPlayTime brings the recertification dialog with the
        // tourist title and text. The 60,000 ms that were unsent then reach the server as at least
        // 60 s.
        NoLoginAntiAddictionExt.getInstance().canPlayTime();
        Dialog again = awaitDialog(R.id.login_tv_title);
        assertEquals(again.getContext().getString(R.string.login_title_tourist), text(again.findViewById(R.id.login_tv_title)));
        assertEquals(again.getContext().getString(R.string.login_desc_tourist), text(again.findViewById(R.id.login_tv_des)));
        await(() -> LoginUtils.getInstance().mOnlineTime >= 60);
    }

    @Test
    public void aMinorPastNinetyMinutesGetsTheChildText() throws Exception {
        // 5,400,000 ms is the minor's 90 minutes.
        playAsSavedMinor(5_400_000, 0);
        NoLoginAntiAddictionExt.getInstance().canPlayTime(); // as the session's timer does
        Dialog dialog = awaitDialog(R.id.login_tv_title);
        assertEquals(dialog.getContext().getString(R.string.login_title_child), text(dialog.findViewById(R.id.login_tv_title)));
        assertEquals(dialog.getContext().getString(R.string.login_desc_child), text(dialog.findViewById(R.id.login_tv_des)));
    }

    @Test
    public void aMinorOnAHolidayPlaysThreeHoursThenGetsTheHolidayText() throws Exception {
        List<String> holidays = TestSupport.holidays();
        holidays.add(today("yyyy-MM-dd"));
        try {
            playAsSavedMinor(5_400_000, 0);
            // On a holiday the same 90 minutes are still allowed. Setting onlineTime to 10,800,000
            // ms, three hours, ends play and shows the holiday text.
            assertTrue(NoLoginAntiAddictionExt.getInstance().canPlayTime());
            TestSupport.field(NoLoginAntiAddictionExt.class, "onlineTime").set(NoLoginAntiAddictionExt.getInstance(), 10_800_000L);
            assertFalse(NoLoginAntiAddictionExt.getInstance().canPlayTime());
            Dialog dialog = awaitDialog(R.id.login_tv_des);
            assertEquals(dialog.getContext().getString(R.string.login_desc_child_holiday), text(dialog.findViewById(R.id.login_tv_des)));
        } finally {
            // The list is HolidayUtil's static one, so today must come out even if an assertion
            // fails.
            holidays.remove(today("yyyy-MM-dd"));
        }
    }

    @Test
    public void curfewGivesTheExitDialog() throws Exception {
        TestSupport.setHour(23);
        playAsSavedMinor(0, 0);
        NoLoginAntiAddictionExt.getInstance().canPlayTime();
        // At the curfew the exit comes as a platform AlertDialog rather than the module's own
        // layout, so it is read through ShadowAlertDialog.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("为了您的健康，未成年人不能在22点到8点之间玩游戏哦！", shadowOf(exit).getMessage());
        assertEquals("退出游戏", exit.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void playTimeIsUploadedOnceSixMinutesGatherUnsent() throws Exception {
        ActivityController<MainActivity> game = playAsSavedMinor(0, 300_000);
        // 300,000 ms unsent, five minutes, is below the upload point: pausing and resuming leave
        // the server's count at 0.
        game.pause().resume();
        Thread.sleep(300);
        assertEquals(0, LoginUtils.getInstance().mOnlineTime);
        // Raising the field to 360,000 ms, six minutes, makes the next pause upload it as 360 s.
        TestSupport.field(NoLoginAntiAddictionExt.class, "durationTime").set(NoLoginAntiAddictionExt.getInstance(), 360_000L);
        game.pause();
        await(() -> LoginUtils.getInstance().mOnlineTime >= 360);
    }

    @Test
    public void theNoticeInBothDialogsOpensTheRegulationPage() throws Exception {
        play(0, 0);
        // Both the certification dialog and the recertification dialog carry the notice view, and
        // each of them opens the same regulation page.
        awaitDialog(R.id.tv_remaining_time).findViewById(R.id.tv_addiction_notice).performClick();
        String page = "http://www.sapprft.gov.cn/sapprft/contents/6588/407807.shtml";
        assertEquals(page, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        NoLoginAntiAddictionExt.getInstance().showReCertificateDialog(false, false);
        awaitDialog(R.id.login_tv_title).findViewById(R.id.tv_addiction_notice).performClick();
        assertEquals(page, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}
