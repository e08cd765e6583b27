/*
 * Robolectric tests of the download that follows 确认. setUp starts a local HttpServer serving a
 * 3000-byte array. Each test starts MainActivity through UpdatePromptTest.start with that URL and
 * presses 确认. It then polls, idling the main looper, until the download thread's outcome appears
 * as a started installer Intent, a toast or a file length. Swapping the rest latch before
 * confirming holds the response after 1000 bytes, so a test can press progress-dialog buttons
 * mid-download. setUp also resets AutoUpdate's static state and FileProvider's root cache, so
 * nothing from an earlier test carries over.
 */
package com.torvevel.web;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.sun.net.httpserver.HttpServer;
import com.torvevel.web.util.AutoUpdate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The APK is served from 127.0.0.1, downloaded after 确认 and installed. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Byte i holds (byte) i, so the pattern wraps every 256 bytes and a truncated or reordered
     * download fails assertArrayEquals.
     */
    private static final byte[] APK = new byte[3000];
    static {
        for (int i = 0; i < APK.length; i++) {
            APK[i] = (byte) i;
        }
    }
    private HttpServer server;
    private String url;
    /** The server sends the first 1000 bytes, then the rest once this opens. */
    private CountDownLatch rest = new CountDownLatch(0);
    private File apk;

    @Before
    public void setUp() throws Exception {
        UpdatePromptTest.resetAutoUpdate();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider caches each authority's roots, and each test has a new external files folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            // The declared length is the full 3000 bytes, so a client reading it sees the total
            // even while the body is paused at 1000.
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(APK, 0, 1000);
                out.flush();
                // With the default count of 0 this returns at once. The field is read when the
                // request arrives, so a test that assigns a new one-count latch before confirming
                // holds the body here.
                rest.await();
                out.write(APK, 1000, APK.length - 1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
        Context context = RuntimeEnvironment.getApplication();
        // The name app2.apk matches AutoUpdate.fileName for versionNumber 2, as UpdatePromptTest
        // asserts.
        apk = new File(context.getExternalFilesDir(null), "app2.apk");
    }

    @After
    public void tearDown() {
        // Releases a handler still parked on rest, so it does not stay blocked past stop(0).
        rest.countDown();
        server.stop(0);
    }

    /** Presses 确认 on the update prompt and gives back the progress dialog. */
    private static ProgressDialog confirm() {
        // Idling the looper runs the click's posted work. The cast assumes the click has just
        // shown a ProgressDialog and fails with ClassCastException otherwise.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        return (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for the download thread, running what it hands to the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after at most 200 rounds of 50 ms, about 10 seconds. Each round idles the main
        // looper so UI work posted by the download thread runs.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits for the download, then checks the saved file and the installer Intent. */
    private void assertInstalled(MainActivity activity) throws Exception {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The authority and the apk path segment come from the FileProvider setup, so this URI
        // changes if either does.
        assertEquals("content://com.torvevel.web.fileprovider/apk/app2.apk", installer.getData().toString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Without the read grant the installer could not open the content URI.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void confirmDownloadsWithProgressThenInstalls() throws Exception {
        MainActivity activity = UpdatePromptTest.start(url, APK.length, 0);
        ProgressDialog progress = confirm();
        assertEquals("正在下载！", shadowOf(progress).getTitle().toString());
        // A max of 100 means progress is counted in percent, ending at exactly 100 once all 3000
        // bytes arrive.
        assertEquals(100, progress.getMax());
        assertTrue(progress.isShowing());
        assertInstalled(activity);
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
    }

    @Test
    public void backgroundHidesProgressAndStillInstalls() throws Exception {
        MainActivity activity = UpdatePromptTest.start(url, APK.length, 0);
        // The latch is replaced before confirm, so the server pauses after 1000 bytes while the
        // dialog is still up.
        rest = new CountDownLatch(1);
        ProgressDialog progress = confirm();
        // The negative button only hides the dialog; the download goes on, and releasing the latch
        // lets it finish and install.
        progress.getButton(BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(progress.isShowing());
        rest.countDown();
        assertInstalled(activity);
    }

    @Test
    public void cancelStopsDownloadDeletesFileAndAsksToExit() throws Exception {
        MainActivity activity = UpdatePromptTest.start(url, APK.length, 0);
        rest = new CountDownLatch(1);
        ProgressDialog progress = confirm();
        // Waits until the first 1000 bytes are on disk, so cancelling hits a partly written file.
        await(() -> apk.length() == 1000);
        progress.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Letting the server finish its write lets the download thread return from its read and
        // handle the cancel.
        rest.countDown();
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("取消更新！", ShadowToast.getTextOfLatestToast());
        assertFalse(apk.exists());
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认退出", shadowOf(exit).getTitle().toString());
        assertTrue(exit.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadErrorsAreToasted() throws Exception {
        int closedPort;
        // The socket is closed before use, so nothing listens on closedPort and the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A directory now sits at the APK's path, so the real URL cannot be written there. It
        // stays for the later cases too.
        apk.mkdirs(); // a folder where the APK is to be written
        String[][] cases = {
                {"not a url", "自动更新地址不正确，\n请稍候重试或手动更新！"},
                {"http://127.0.0.1:" + closedPort + "/app.apk", "文件读取失败，请稍后再试！"},
                {url, "没有找到最新程序！"},
                {url.replace("app.apk", "missing.apk"), "没有找到最新程序！"}, // answered 404
        };
        for (int i = 0; i < cases.length; i++) {
            // Without the reset, the next start would show no new prompt for confirm to press.
            UpdatePromptTest.resetAutoUpdate();
            MainActivity activity = UpdatePromptTest.start(cases[i][0], APK.length, 0);
            confirm();
            // Toasts are not cleared within a test, so case i is done once the count reaches i +
            // 1. The copy into shown lets the lambda capture it.
            int shown = i + 1;
            await(() -> ShadowToast.shownToastCount() == shown);
            assertEquals(cases[i][0], cases[i][1], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void deleteFileDeletesOnlyWhileMounted() throws Exception {
        File folder = new File(apk.getParentFile(), "old");
        File nested = new File(folder, "sub/b.apk");
        nested.getParentFile().mkdirs();
        File[] files = {new File(folder, "a.apk"), nested, apk};
        for (File file : files) {
            Files.write(file.toPath(), APK);
        }
        // With storage reported as removed, deleteFile leaves the folder, its nested file and the
        // APK in place.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        AutoUpdate.deleteFile(folder);
        AutoUpdate.deleteFile(apk);
        for (File file : files) {
            assertTrue(file.exists());
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Once mounted, one call on the folder removes a.apk and sub/b.apk recursively, and the
        // next removes the single APK.
        AutoUpdate.deleteFile(folder);
        AutoUpdate.deleteFile(apk);
        for (File file : files) {
            assertFalse(file.exists());
        }
    }
}
