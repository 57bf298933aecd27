/*
 * Checks under Robolectric that WXEntryActivity finishes as soon as it is created and hands the
 * launching intent, and then a later new intent, to WeChatActivityHandler, whose log lines record
 * what it was handed.
 */
package ggb.wb.az.ssbk.ppdfk.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    /**
     * Joins every message logged under the handler's tag, one per line, so each intent the handler
     * receives adds exactly one line.
     */
    private static String handed() {
        return ShadowLog.getLogsForTag("WeChatActivityHandler").stream().map(log -> log.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void handsWeChatsIntentsToTheHandlerAndCloses() {
        ActivityController<WXEntryActivity> controller = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent("wx.callback").putExtra("_wxapi_command_type", 1)).create();
        assertTrue(controller.get().isFinishing());
        assertTrue(handed().contains("action=wx.callback;"));
        // Intent.toUri(0) writes an int extra with an "i." prefix, so the extra 1 shows up as
        // i._wxapi_command_type=1;.
        assertTrue(handed().contains("i._wxapi_command_type=1;"));
        controller.newIntent(new Intent("wx.callback2"));
        // Exactly two lines, one from create and one from newIntent, so neither intent was handed
        // on twice.
        assertEquals(2, handed().split("\n").length);
        assertTrue(handed().contains("action=wx.callback2"));
    }
}
