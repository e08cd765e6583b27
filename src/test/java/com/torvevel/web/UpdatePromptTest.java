/*
 * Robolectric tests of the prompt that MainActivity triggers through AutoUpdate. start launches
 * the activity with extras shaped like a server answer (version 2, name 2.0) and runs it to
 * resumed. The tests then read the latest AlertDialog and AutoUpdate's static fields.
 * resetAutoUpdate restores those fields before each start and is shared with DownloadTest.
 */
package com.torvevel.web;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.torvevel.web.util.AutoUpdate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** MainActivity hands the server's answer to AutoUpdate, which prompts. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {
    /** AutoUpdate keeps its state for the process, and Robolectric keeps it between tests. */
    static void resetAutoUpdate() {
        // Declining leaves IS_AUTO_UPDATE false, and a second start without a reset shows no new
        // prompt. Each test therefore sets all three fields back before starting the activity.
        AutoUpdate.IS_AUTO_UPDATE = true;
        AutoUpdate.isCheckedAutoUpdate = false;
        AutoUpdate.nowVersionNumber = 0;
    }

    /** Starts the launcher as the app is started, with the server's answer as extras. */
    static MainActivity start(String url, int fileSize, int ifForcedUpdate) {
        // The extra keys must match the ones MainActivity reads, or the bean gets 0 or null
        // instead.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("versionNumber", 2)
                .putExtra("versionName", "2.0")
                .putExtra("upgradeContext", "修复已知问题")
                .putExtra("installationPackageUrl", url)
                .putExtra("fileSize", fileSize)
                .putExtra("ifForcedUpdate", ifForcedUpdate);
        // setup() runs onCreate through onResume, so the prompt is already showing when this
        // returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Before
    public void setUp() {
        resetAutoUpdate();
    }

    @Test
    public void startPromptsOnceWithTheServersVersion() {
        start("http://127.0.0.1/app.apk", 3000, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("升级提示", shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.startsWith("发现新版本2.0"));
        assertTrue(message, message.endsWith("修复已知问题"));
        // 1 is the installed version code from the manifest, as installedVersionIsTheManifests
        // checks.
        assertEquals(1, AutoUpdate.nowVersionNumber);
        assertEquals("http://127.0.0.1/app.apk", AutoUpdate.httpUrl);
        // The file name is built from the server's versionNumber 2, giving app2.apk.
        assertEquals("app2.apk", AutoUpdate.fileName);
        assertEquals(3000, AutoUpdate.fileSize);

        // Without a reset, the same dialog is still the latest, so this start shows no second
        // prompt.
        start("http://127.0.0.1/app.apk", 3000, 0);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void optionalUpdateCanBeDeclined() {
        start("http://127.0.0.1/app.apk", 3000, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认", dialog.getButton(BUTTON_POSITIVE).getText().toString());
        assertEquals("取消", dialog.getButton(BUTTON_NEUTRAL).getText().toString());
        // The neutral button is 取消; pressing it dismisses the prompt and turns IS_AUTO_UPDATE off.
        dialog.getButton(BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(AutoUpdate.IS_AUTO_UPDATE);
    }

    @Test
    public void forcedUpdateOffersOnlyConfirm() {
        start("http://127.0.0.1/app.apk", 3000, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A forced update hides 取消 and makes the dialog non-cancelable, so the back press below
        // leaves it showing.
        assertEquals(View.VISIBLE, dialog.getButton(BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(BUTTON_NEUTRAL).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void installedVersionIsTheManifests() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // These manifest values are what AutoUpdate compares against the server's version 2.
        assertEquals("1.0", AutoUpdate.getVersionName(context));
        assertEquals(1, AutoUpdate.getVersionCode(context));
    }
}
