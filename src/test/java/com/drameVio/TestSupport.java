/*
 * A JUnit rule plus static helpers shared by the Robolectric tests. Before each test it clears the
 * module's singletons through their static instance fields, fixes the local hour and starts the
 * local AuthServer. After each test it stops the server, restores the time zone and cancels the
 * timers that run on real time. The helpers start the game, read preferences, and wait on the main
 * looper while real time passes. They also run LoginUtils calls synchronously and reach private
 * fields by reflection.
 */
package com.drameVio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.drameVio.login.LoginUtils;
import com.drameVio.login.SpUtils;
import com.libPay.PayManager;
import com.libVigame.VigameLoader;

import ggb.wb.az.ssbk.ppdfk.MainActivity;
import host.AuthServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Per test: fresh singletons, the auth server stand-in, and the local hour fixed. */
public class TestSupport extends ExternalResource {
    public static final String MINOR_ID = "440305201506011235"; // born 2015
    public static final String ADULT_ID = "110101199003071233"; // born 1990

    /**
     * Taken once when the class loads, before any setHour, so after() can put back the zone that
     * was in force then.
     */
    private static final TimeZone zone = TimeZone.getDefault();
    private final int hour;
    private AuthServer server;

    public TestSupport(int hour) {
        this.hour = hour;
    }

    @Override
    protected void before() throws Exception {
        // Each listed class has a static instance field, and nulling it drops the object an
        // earlier test left. Other static fields, such as HolidayUtil's holidays, keep their
        // values.
        for (Class<?> type : new Class<?>[] {LoginUtils.class, AntiAddictionExt.class, NoLoginAntiAddictionExt.class,
                SpUtils.class, ExtentionManager.class, HolidayUtil.class, PayManager.class}) {
            field(type, "instance").set(null, null);
        }
        VigameLoader.mActivity = null;
        setHour(hour);
        server = AuthServer.start();
    }

    @Override
    protected void after() {
        server.stop();
        TimeZone.setDefault(zone);
        try {
            cancelTimer(AntiAddictionExt.class, "timer");
            cancelTimer(NoLoginAntiAddictionExt.class, "playTimer");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // The module's timers run on real time: stop them so that they reach no later test.
    private static void cancelTimer(Class<?> type, String name) throws Exception {
        Object ext = field(type, "instance").get(null);
        // A class whose instance was never made in this test has no timer to stop.
        Timer timer = ext == null ? null : (Timer) get(ext, name);
        if (timer != null) {
            timer.cancel();
        }
    }

    /** Fixes the local hour of day through the default time zone. */
    public static void setHour(int hour) {
        // Example: for hour 12 at 20:xx UTC, floorMod(-8, 24) is 16, which maps to -8, and UTC-8
        // reads 12. Offsets come out in -11..12. The minutes stay those of UTC, so a test that
        // runs across a UTC hour change sees the local hour move too.
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24);
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 12 ? offset - 24 : offset)));
    }

    /** The age that the server works out from a birth date, today. */
    public static int age(int year, int month, int day) {
        // Period counts whole years, so a birthday not yet reached this year gives one year less.
        return Period.between(LocalDate.of(year, month, day), LocalDate.now()).getYears();
    }

    /** HolidayUtil's list of holidays, where a test makes today one. */
    @SuppressWarnings("unchecked")
    public static List<String> holidays() throws Exception {
        // This is the list itself, so adding to it changes what HolidayUtil sees at once.
        return (List<String>) field(HolidayUtil.class, "holidays").get(null);
    }

    public static String today(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    public static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static ActivityController<MainActivity> startGame(boolean noLogin) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (noLogin) {
            intent.putExtra("noLogin", true);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Keeps the server stand-in busy with a call whose body never comes, until the returned hold is
     * closed 1.2 s later: the calls made meanwhile are answered late.
     */
    public static AutoCloseable answerLate() throws Exception {
        Socket held = new Socket(InetAddress.getLoopbackAddress(), URI.create(System.getProperty("auth.server")).getPort());
        // The headers promise a 1-byte body that is never sent, so the server waits on this
        // request. The 100 ms pause lets it take up this request before any other.
        held.getOutputStream().write("POST /auth/guest HTTP/1.1\r\nContent-Length: 1\r\n\r\n".getBytes());
        Thread.sleep(100);
        return () -> {
            // close() first waits 1.2 s, so the caller's try block ends only after the requests
            // made inside it have been held that long.
            Thread.sleep(1200);
            held.close();
        };
    }

    public static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Runs one LoginUtils call and waits for its answer; returns the result code. */
    public static int call(Consumer<LoginUtils.ResultCallback> request) throws InterruptedException {
        BlockingQueue<Integer> answer = new ArrayBlockingQueue<>(1);
        // The queue holds one answer; the callback's msg and age are ignored.
        request.accept((result, msg, age) -> answer.add(result));
        // If no answer comes within 5 s, poll returns null and unboxing it to int throws.
        return answer.poll(5, TimeUnit.SECONDS);
    }

    /** Lets the main looper and real time run together until the condition holds (at most 5 s). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 250 rounds of 20 ms. The sleep gives background threads real time, and
        // idleFor runs what they posted to the main looper and moves its clock on by the same 20
        // ms.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    public static void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static void idle(Duration duration) {
        // Only the looper's clock moves; no real time passes for background threads.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    public static String text(TextView view) {
        return view.getText().toString();
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    public static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField sees only the fields declared by that exact class, not inherited ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
