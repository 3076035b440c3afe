/*
 * Runs Robolectric tests of MainActivity. The tests check the portal WebView setup, the
 * update-check dialog, the download-and-install path with its signature check, the back-to-exit
 * rule and the one-dialog rule of DialogUtil. Each test launches a new activity after pointing the
 * static UrlConstants.UPDATE_URL either at a MockWebServer or at an address where nothing listens.
 * It then waits on StartApp.settle until the check and any download are done. Server answers are
 * consumed in the order they are enqueued: the update check takes the first and the download the
 * next. The DialogUtil singleton and the downloadBar field are shared between launches and
 * helpers.
 */
package com.selnedex.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selnedex.finance.constants.UrlConstants;
import com.selnedex.finance.utils.DialogUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Loopback port 1, used where the update request has to fail to connect rather than get an
     * answer.
     */
    private static final String NOTHING_LISTENS = "http://127.0.0.1:1/checkForUpdate.action";

    /**
     * As a rule, the server is started before each test and shut down after it, so queued answers
     * never carry over between tests.
     */
    @Rule
    public MockWebServer server = new MockWebServer();

    /** The download dialog's progress bar, kept by takeUpdate. */
    private ProgressBar downloadBar;

    @After
    public void tearDown() {
        // DialogUtil keeps the dialog it created and refuses a new one while that dialog is held,
        // as oneDialogAtATime shows. Dismissing here stops one test's dialog from blocking the
        // next test's dialog.
        DialogUtil.getInstance().dismiss();
    }

    /**
     * The first request the server receives after this enqueue is the launch's update check, so it
     * gets this answer.
     */
    private MainActivity launch(MockResponse answer) throws Exception {
        server.enqueue(answer);
        return launch(server.url("/checkForUpdate.action").toString());
    }

    private MainActivity launch(String updateUrl) throws Exception {
        // UPDATE_URL is static and is read during launch, so it has to be set before the activity
        // is built.
        UrlConstants.UPDATE_URL = updateUrl;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without this wait, the update check and its dialog could still be pending when the
        // assertions run.
        StartApp.settle();
        return activity;
    }

    /**
     * The content is split on '#' into one dialog line per part. downloadUrl points back at this
     * server, so a confirmed download takes the next queued answer. vid "2" brings up the dialog
     * and "1" does not.
     */
    private MockResponse release(String vid) {
        return new MockResponse().setBody("{\"version\":\"1.1\",\"content\":\"修复已知问题#优化加载速度\","
                + "\"downloadUrl\":\"" + server.url("/app.apk") + "\",\"vid\":\"" + vid + "\"}");
    }

    /**
     * getLatestDialog still returns a dialog after it has been dismissed, so checking isShowing
     * lets tests assert that no dialog is open.
     */
    private static Dialog showing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void opensPortalInConfiguredWebView() throws Exception {
        WebView wb = launch(NOTHING_LISTENS).findViewById(R.id.wb);
        WebSettings settings = wb.getSettings();
        assertEquals("http://portal.example", shadowOf(wb).getLastLoadedUrl());
        // All of these settings must be on and file access off for the assertion to pass.
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getUseWideViewPort()
                && settings.getLoadWithOverviewMode() && !settings.getAllowFileAccess());
        assertTrue(shadowOf(wb).getWebViewClient() instanceof MainActivity.DecisionAnalysisClient);
    }

    @Test
    public void followsLinkInSameWebView() throws Exception {
        WebView wb = launch(NOTHING_LISTENS).findViewById(R.id.wb);
        // A true result means the client loaded the link itself in the same WebView instead of
        // leaving it to the system.
        assertTrue(shadowOf(wb).getWebViewClient().shouldOverrideUrlLoading(wb, "http://portal.example/fund"));
        assertEquals("http://portal.example/fund", shadowOf(wb).getLastLoadedUrl());
    }

    @Test
    public void newerVersionShowsEachContentLine() throws Exception {
        launch(release("2"));
        LinearLayout lines = showing().findViewById(R.id.dialog_update_rl);
        assertEquals(2, lines.getChildCount());
        assertEquals("修复已知问题", ((TextView) lines.getChildAt(0)).getText().toString());
        assertEquals("优化加载速度", ((TextView) lines.getChildAt(1)).getText().toString());
    }

    @Test
    public void noDialogForSameVersionFailureOrBadBody() throws Exception {
        // Three launches in one test: a same-version answer, a body that is not JSON, and a
        // refused connection. Because none of them shows a dialog, nothing is left over for the
        // next launch.
        launch(release("1"));
        assertNull(showing());
        launch(new MockResponse().setBody("<html>busy</html>"));
        assertNull(showing());
        MainActivity activity = launch(NOTHING_LISTENS);
        assertNull(showing());
        // A failed check must leave the activity running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelPutsUpdateOff() throws Exception {
        launch(release("2"));
        showing().findViewById(R.id.dialog_update_tv_cancel).performClick();
        assertNull(showing());
    }

    /**
     * Confirms the update, the server answering the download with apkAnswer, the archive signed by
     * archiveSigner and the app by "0a0a"; the download dialog goes away once the download ends.
     * Returns the started intent.
     */
    private Intent takeUpdate(String archiveSigner, MockResponse apkAnswer) throws Exception {
        // launch consumes the release answer, so apkAnswer, queued after it, answers the download
        // request.
        MainActivity activity = launch(release("2"));
        server.enqueue(apkAnswer);
        File apk = new File(Environment.getExternalStorageDirectory(), "llcf/llcffinance.apk");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // The installed app is given signature "0a0a" and the downloaded file gets archive info
        // signed by archiveSigner. Robolectric has no real APK to read, so this is what gives the
        // app's signature comparison something to compare.
        pm.getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[]{new Signature("0a0a")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.signatures = new Signature[]{new Signature(archiveSigner)};
        pm.setPackageArchiveInfo(apk.getAbsolutePath(), archive);

        showing().findViewById(R.id.dialog_update_tv_confirm).performClick();
        // The bar is captured before settling, because the download dialog is gone afterwards and
        // showing() would return null.
        downloadBar = showing().findViewById(R.id.downloading_pb);
        StartApp.settle();
        assertNull(showing());
        // Returns null when no activity was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void confirmDownloadsAndInstallsSameSignedApk() throws Exception {
        Intent install = takeUpdate("0a0a", new MockResponse().setBody("APK-BYTES"));
        File apk = new File(Environment.getExternalStorageDirectory(), "llcf/llcffinance.apk");
        assertEquals("APK-BYTES", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
        // The bar ends full once the whole body has arrived.
        assertEquals(100, downloadBar.getProgress());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
    }

    @Test
    public void otherSignatureOrFailedDownloadStartsNothing() throws Exception {
        // Each takeUpdate launches a fresh activity, so the second call checks only its own
        // intent. Both a foreign signature ("0b0b") and a 404 must start nothing.
        assertNull(takeUpdate("0b0b", new MockResponse().setBody("APK-BYTES")));
        assertNull(takeUpdate("0a0a", new MockResponse().setResponseCode(404)));
    }

    @Test
    public void downloadWithoutLengthInstalls() throws Exception {
        // A chunked body, sent in 4-byte chunks, carries no Content-Length, so the download runs
        // without a known total.
        assertNotNull(takeUpdate("0a0a", new MockResponse().setChunkedBody("APK-BYTES", 4)));
    }

    @Test
    public void secondBackWithinTwoSecondsLeaves() throws Exception {
        MainActivity activity = launch(NOTHING_LISTENS);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // Waiting past the two-second window makes the second press count as a first press again:
        // it shows a second toast instead of leaving.
        Thread.sleep(2100);
        activity.dispatchKeyEvent(back);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        // This press comes within two seconds of the previous one, so the activity finishes.
        activity.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void oneDialogAtATime() throws Exception {
        MainActivity activity = launch(NOTHING_LISTENS);
        DialogUtil dialogs = DialogUtil.getInstance();
        // A second createDialog while one is held returns null. After dismiss, creating a dialog
        // works again.
        assertNotNull(dialogs.createDialog(activity, new View(activity), 100, 50));
        assertNull(dialogs.createDialog(activity, new View(activity), 100, 50));
        dialogs.dismiss();
        assertNotNull(dialogs.createDialog(activity, new View(activity), 100, 50));
    }
}
