// The start: plays the host's part for the game stand-in under Robolectric. It starts the auth
// server stand-in, launches MainActivity as Android would, lets the main looper run until a dialog
// shows (at most two hours of looper time), and prints what the screen shows. Not a test: the
// test run skips it, and the README's start commands name it.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ggb.wb.az.ssbk.ppdfk.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void login() throws Exception {
        run(new Intent());
    }

    @Test
    public void noLogin() throws Exception {
        run(new Intent().putExtra("noLogin", true));
    }

    private void run(Intent intent) throws Exception {
        AuthServer server = AuthServer.start();
        try {
            intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
            MainActivity game = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            for (int minute = 0; minute < 120 && !dialogShowing(); minute++) {
                Thread.sleep(100); // the network answers on other threads
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            }
            System.out.println("screen: " + game.getClass().getName() + texts(game.getWindow().getDecorView()));
            if (dialogShowing()) {
                System.out.println("dialog:" + texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
            }
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    private static boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    // The texts (or, when empty, the hints) of the visible text views under view.
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        String out = "";
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            out = text != null && text.length() > 0 ? " [" + text + "]" : "";
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out += texts(((ViewGroup) view).getChildAt(i));
            }
        }
        return out;
    }
}
