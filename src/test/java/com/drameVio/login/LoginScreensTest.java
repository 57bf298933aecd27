/*
 * Exercises LoginActivity, RegisterActivity and FindPasswordActivity, and LoginUtils's calls,
 * against the local AuthServer that TestSupport starts. Screens are opened directly with
 * Robolectric, filled through their EditText views and submitted by clicking. Each outcome is read
 * from the latest toast, dialog or started intent. Accounts a test needs are made beforehand
 * through LoginUtils.register.
 */
package com.drameVio.login;

import static com.drameVio.TestSupport.ADULT_ID;
import static com.drameVio.TestSupport.MINOR_ID;
import static com.drameVio.TestSupport.await;
import static com.drameVio.TestSupport.call;
import static com.drameVio.TestSupport.awaitToast;
import static com.drameVio.TestSupport.idle;
import static com.drameVio.TestSupport.open;
import static com.drameVio.TestSupport.startGame;
import static com.drameVio.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.drameVio.TestSupport;

import ggb.wb.az.ssbk.ppdfk.MainActivity;

import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {
    @Rule
    public TestSupport support = new TestSupport(12);

    private static void signUp(String name, String pwd, String id) throws InterruptedException {
        // Result code 0 is the server's success, and every account gets the same real name.
        assertEquals(0, call(cb -> LoginUtils.getInstance().register(name, pwd, "张三", id, cb)));
    }

    private static void type(LoginActivity screen, String name, String pwd) {
        ((EditText) screen.findViewById(R.id.et_realname_user_name)).setText(name);
        ((EditText) screen.findViewById(R.id.et_realname_password)).setText(pwd);
        // The click submits whatever is in the fields, so empty values exercise the screen's
        // checks.
        screen.findViewById(R.id.tv_realname_login).performClick();
    }

    private static Intent nextStarted() {
        // Each call takes the next intent off Robolectric's queue, so two calls read two
        // successive starts.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void assertGameBroughtBack() {
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void logInSavesTheAccountBringsTheGameBackAndShowsTips() throws Exception {
        startGame(false);
        signUp("kid@mail.cn", "pw1", MINOR_ID);
        LoginActivity screen = open(LoginActivity.class);
        type(screen, "kid@mail.cn", "pw1");
        awaitToast("登录成功，即将进入游戏");
        // The looper is advanced 500 ms so that the step following the success toast runs before
        // the checks.
        idle(Duration.ofMillis(500));
        SpUtils saved = SpUtils.getInstance(screen);
        assertEquals("kid@mail.cn", saved.getUserName());
        assertEquals("pw1", saved.getPassword());
        // The stored age comes from the server's answer, worked out from the ID number's birth
        // date.
        assertEquals("" + TestSupport.age(2015, 6, 1), TestSupport.prefs("loginUserAge").getString("userAge", ""));
        assertGameBroughtBack();
        assertTrue(screen.isFinishing());
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips.isShowing());
        // Back in the game, the tips dialog carries the minor's text, type1.
        assertEquals(screen.getString(R.string.login_tips_type1), text(tips.findViewById(R.id.tv_content)));
    }

    @Test
    public void logInChecksItsFieldsAndShowsTheServersMessage() throws Exception {
        signUp("kid@mail.cn", "pw1", MINOR_ID);
        LoginActivity screen = open(LoginActivity.class);
        type(screen, "", "");
        awaitToast("用户名不能为空");
        type(screen, "kid@mail.cn", "");
        awaitToast("密码不能为空");
        type(screen, "kid@mail.cn", "wrong");
        awaitToast("对不起，登录失败，用户名或密码错误");
        // A failed login saves no user name.
        assertEquals("", SpUtils.getInstance(screen).getUserName());
    }

    @Test
    public void autoLogInWithASavedAccount() throws Exception {
        startGame(false);
        signUp("adult@mail.cn", "pw1", ADULT_ID);
        SpUtils.getInstance(RuntimeEnvironment.getApplication()).putUserName("adult@mail.cn");
        SpUtils.getInstance(RuntimeEnvironment.getApplication()).putPassword("pw1");
        // Credentials already in SpUtils make the screen log in as soon as it opens, with nothing
        // typed.
        open(LoginActivity.class);
        awaitToast("登录成功，即将进入游戏");
        idle(Duration.ofMillis(500));
        assertGameBroughtBack();
    }

    /** A minor's account, saved on the device, that has played today's 90 minutes. */
    private static void saveAMinorPastTodaysTime() throws InterruptedException {
        signUp("kid@mail.cn", "pw1", MINOR_ID);
        // 5,400 s is the minor's 90 minutes for the day.
        call(cb -> LoginUtils.getInstance().eventTime(5400, cb));
        SpUtils.getInstance(RuntimeEnvironment.getApplication()).putUserAge(11);
        SpUtils.getInstance(RuntimeEnvironment.getApplication()).putUserName("kid@mail.cn");
        SpUtils.getInstance(RuntimeEnvironment.getApplication()).putPassword("pw1");
    }

    @Test
    public void autoLogInOfAMinorPastTodaysTimeGivesTheExitDialog() throws Exception {
        saveAMinorPastTodaysTime();
        open(LoginActivity.class);
        await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_OK) != null);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals("确定", text(exit.findViewById(R.id.tv_OK)));
    }

    @Test
    public void lateAnswersCloseTheProgressDialog() throws Exception {
        saveAMinorPastTodaysTime();
        LoginActivity screen;
        Dialog progress;
        // The screen opens while the server is held, so the latest dialog at that moment is the
        // progress dialog of the pending auto-login.
        try (AutoCloseable late = TestSupport.answerLate()) {
            screen = open(LoginActivity.class);
            progress = ShadowDialog.getLatestDialog();
        }
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_OK) != null); // the exit dialog
        // Even a late answer closes the progress dialog.
        assertFalse(progress.isShowing());

        try (AutoCloseable late = TestSupport.answerLate()) {
            // The guest login, also answered late, must close its own progress dialog too.
            screen.findViewById(R.id.tv_realname_tourist).performClick();
            progress = ShadowDialog.getLatestDialog();
        }
        awaitToast("游客登录成功，即将进入游戏");
        assertFalse(progress.isShowing());
    }

    @Test
    public void guestLogInAndTheGuestHour() throws Exception {
        startGame(false);
        LoginActivity screen = open(LoginActivity.class);
        screen.findViewById(R.id.tv_realname_tourist).performClick();
        awaitToast("游客登录成功，即将进入游戏");
        idle(Duration.ofMillis(500));
        assertGameBroughtBack();

        // Reporting 3,600 s uses up the guest hour, so the second guest login is refused.
        call(cb -> LoginUtils.getInstance().eventTime(3600, cb));
        screen = open(LoginActivity.class);
        screen.findViewById(R.id.tv_realname_tourist).performClick();
        awaitToast("超出游客体验时长，建议注册账户或关闭游戏");
    }

    /**
     * The first password is always pw1, so pwd2 alone decides whether the two match.
     */
    private static void fillRegistration(RegisterActivity screen, String name, String pwd2, String id) {
        ((EditText) screen.findViewById(R.id.et_realname_user_name)).setText(name);
        ((EditText) screen.findViewById(R.id.et_realname_password1)).setText("pw1");
        ((EditText) screen.findViewById(R.id.et_realname_password2)).setText(pwd2);
        ((EditText) screen.findViewById(R.id.et_realname_id_name)).setText("张三");
        ((EditText) screen.findViewById(R.id.et_realname_id_card_number)).setText(id);
        screen.findViewById(R.id.tv_realname_register).performClick();
    }

    @Test
    public void registerThenLogIn() throws Exception {
        startGame(false);
        LoginActivity login = open(LoginActivity.class);
        // Robolectric records the started intent but launches nothing, so the register screen is
        // opened separately.
        login.findViewById(R.id.tv_realname_register).performClick();
        assertEquals(RegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
        RegisterActivity screen = open(RegisterActivity.class);
        ((TextView) screen.findViewById(R.id.cb_agree)).performClick();
        fillRegistration(screen, "new@mail.cn", "pw1", ADULT_ID);
        awaitToast("注册成功,请登录");
        idle(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
        // A successful registration fills the new name into the login screen that was already
        // open.
        assertEquals("new@mail.cn", text(login.findViewById(R.id.et_realname_user_name)));
        ((EditText) login.findViewById(R.id.et_realname_password)).setText("pw1");
        login.findViewById(R.id.tv_realname_login).performClick();
        awaitToast("登录成功，即将进入游戏");
    }

    @Test
    public void registerChecksItsFields() throws Exception {
        RegisterActivity screen = open(RegisterActivity.class);
        screen.findViewById(R.id.tv_realname_register).performClick();
        // Without the agreement ticked, the click raises an alert instead of submitting.
        assertEquals("需要同意用户协议进行注册", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitToast("用户名不能为空");
        assertFalse(screen.isFinishing()); // agreeing submits, and the screen stays for the checks
        fillRegistration(screen, "new.mail.cn", "pw1", ADULT_ID);
        awaitToast("请输入邮箱格式的用户名");
        fillRegistration(screen, "new@mail.cn", "pw2", ADULT_ID);
        awaitToast("密码前后不一致");
        fillRegistration(screen, "new@mail.cn", "pw1", "110101199003071234");
        awaitToast("身份证校验码错误");
        fillRegistration(screen, "new@mail.cn", "pw1", "");
        awaitToast("身份证号不能为空");
        // The name is registered through LoginUtils first, so the screen's attempt with it is
        // refused by the server.
        signUp("taken@mail.cn", "pw", ADULT_ID);
        fillRegistration(screen, "taken@mail.cn", "pw1", ADULT_ID);
        awaitToast("注册失败，该用户名已被注册");
    }

    @Test
    public void typedInputGetsHintsAfterThreeSeconds() throws Exception {
        RegisterActivity screen = open(RegisterActivity.class);
        ((EditText) screen.findViewById(R.id.et_realname_user_name)).setText("new.mail.cn");
        // Hints follow 3 s of looper time after typing, without any click; the password hint's
        // wording differs from the message of the submit check.
        idle(Duration.ofSeconds(3));
        awaitToast("请输入邮箱格式的用户名");
        ((EditText) screen.findViewById(R.id.et_realname_password1)).setText("pw1");
        ((EditText) screen.findViewById(R.id.et_realname_password2)).setText("pw2");
        idle(Duration.ofSeconds(3));
        awaitToast("前后密码输入不一致");
        ((EditText) screen.findViewById(R.id.et_realname_id_card_number)).setText("11010119900307123");
        idle(Duration.ofSeconds(3));
        // The ID hint is IdCardUtil's length message: 17 characters is neither 15 nor 18.
        awaitToast("身份证号码长度应该为15位或18位");
    }

    @Test
    public void agreementLinksOpenTheirPages() throws Exception {
        startGame(false);
        RegisterActivity screen = open(RegisterActivity.class);
        Spanned agreement = (Spanned) ((TextView) screen.findViewById(R.id.tv_agreement)).getText();
        ClickableSpan[] links = agreement.getSpans(0, agreement.length(), ClickableSpan.class);
        assertEquals("用户协议", agreement.subSequence(agreement.getSpanStart(links[0]), agreement.getSpanEnd(links[0])).toString());
        assertEquals("隐私政策", agreement.subSequence(agreement.getSpanStart(links[1]), agreement.getSpanEnd(links[1])).toString());
        // onClick(null) works here, so the spans do not use the view; each one starts an intent
        // carrying its page.
        links[0].onClick(null);
        assertEquals("https://www.example.com/user-agreement.html", nextStarted().getDataString());
        links[1].onClick(null);
        assertEquals("https://www.example.com/privacy-policy.html", nextStarted().getDataString());
    }

    private static void fillReset(FindPasswordActivity screen, String pwd2, String id) {
        ((EditText) screen.findViewById(R.id.et_realname_user_name)).setText("kid@mail.cn");
        ((EditText) screen.findViewById(R.id.et_realname_password1)).setText("new");
        ((EditText) screen.findViewById(R.id.et_realname_password2)).setText(pwd2);
        ((EditText) screen.findViewById(R.id.et_realname_id_card_number)).setText(id);
        screen.findViewById(R.id.tv_realname_login).performClick();
    }

    @Test
    public void resetPasswordThenLogIn() throws Exception {
        signUp("kid@mail.cn", "old", MINOR_ID);
        LoginActivity login = open(LoginActivity.class);
        FindPasswordActivity screen = open(FindPasswordActivity.class);
        // An empty second password brings the empty-password message, as it does on the other
        // screens.
        fillReset(screen, "", MINOR_ID);
        awaitToast("密码不能为空");
        fillReset(screen, "other", MINOR_ID);
        awaitToast("密码前后不一致");
        fillReset(screen, "new", ADULT_ID);
        // The server checks the ID number against the account, and the adult's number does not
        // belong to this one.
        awaitToast("重置密码失败，用户名与身份证号不符");
        fillReset(screen, "new", MINOR_ID);
        awaitToast("密码重置成功，请登录");
        idle(Duration.ofSeconds(1));
        // Success fills the user name into the login screen already open, as registration does.
        assertEquals("kid@mail.cn", text(login.findViewById(R.id.et_realname_user_name)));
        assertEquals(0, call(cb -> LoginUtils.getInstance().login("kid@mail.cn", "new", cb)));
        // Login result 1 is the server's refusal: the old password no longer works.
        assertEquals(1, call(cb -> LoginUtils.getInstance().login("kid@mail.cn", "old", cb)));
    }

    private static JSONObject check() throws Exception {
        BlockingQueue<String> answer = new ArrayBlockingQueue<>(1);
        LoginUtils.getInstance().check(answer::add);
        return new JSONObject(answer.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void checkTellsTheDevicesCertificationAndEventFeeReportsAPayment() throws Exception {
        // Before any certification, check answers ret 1; after one, it answers 0 with a Base64
        // body holding the age and userid.
        assertEquals(1, check().getInt("ret"));
        BlockingQueue<String> certified = new ArrayBlockingQueue<>(1);
        LoginUtils.getInstance().certification("张三", MINOR_ID, certified::add);
        assertEquals(0, new JSONObject(certified.poll(5, TimeUnit.SECONDS)).getInt("ret"));
        JSONObject status = check();
        assertEquals(0, status.getInt("ret"));
        JSONObject body = new JSONObject(new String(com.google.dmservice.Base64.decode(status.getString("body"))));
        assertEquals(TestSupport.age(2015, 6, 1), body.getInt("age"));

        LoginUtils.getInstance().setUserid(body.getString("userid"));
        // Once the userid is set, the two fees of 30 and 20 add up to 50 in mRechageNum.
        call(cb -> LoginUtils.getInstance().eventFee(30, cb));
        call(cb -> LoginUtils.getInstance().eventFee(20, cb));
        assertEquals(50, LoginUtils.getInstance().mRechageNum);
    }
}
