/*
 * Drives MainActivity by hand for inspection and supplies the settle helper that the other tests
 * use to wait out asynchronous work. run launches the activity, then reads one command per line.
 * After each known command it calls settle and then show. show reports the state of whichever
 * window is on top, as chosen by top: the WebView URL, dialog texts gathered by texts, download
 * progress, the saved APK, the last toast, any started intent and finishing state. It also draws
 * that window to a numbered PNG. settle reads private static fields of HttpUtils and
 * ThreadPoolUtils through reflection, so it depends on those field names.
 */
package com.selnedex.finance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selnedex.finance.constants.UrlConstants;
import com.selnedex.finance.download.ThreadPoolUtils;
import com.selnedex.finance.network.HttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.OkHttpClient;

/**
 * The start, the host's part only: launches MainActivity under Robolectric with UPDATE_URL taken from
 * the setting update.url, then runs the commands on standard input (tap <view id name>, back,
 * link <url>), printing the screen after each and drawing it to a PNG. ./start runs it with JUnitCore;
 * the test command does not.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // The property overrides the URL only when it is set; otherwise the built-in value stays.
        UrlConstants.UPDATE_URL = System.getProperty("update.url", UrlConstants.UPDATE_URL);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        show(activity, "launch", 0);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int step = 0;
        for (String line; (line = in.readLine()) != null; ) {
            // Splits on runs of spaces into at most two parts: "tap  dialog_update_tv_confirm"
            // gives ["tap", "dialog_update_tv_confirm"]. A blank line gives [""], which falls to
            // the unknown-command branch.
            String[] command = line.trim().split(" +", 2);
            WebView wb = activity.findViewById(R.id.wb);
            if (command[0].equals("tap")) {
                // Resolves the view id from its resource name at runtime, so any id can be typed
                // without a lookup table.
                int id = activity.getResources().getIdentifier(command[1], "id", activity.getPackageName());
                // Taps go to the showing dialog when there is one, otherwise to the activity's own
                // window.
                top(activity).findViewById(id).performClick();
            } else if (command[0].equals("back")) {
                // Both the down and up halves of a press are sent, as a real key press would send
                // them.
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if (command[0].equals("link")) {
                shadowOf(wb).getWebViewClient().shouldOverrideUrlLoading(wb, command[1]);
            } else {
                System.out.println("unknown command: " + line);
                // An unknown command skips settle and show, so the step counter does not advance
                // and PNG numbers stay consecutive.
                continue;
            }
            settle();
            // The launch wrote screen-0, so the pre-increment makes the first command write
            // screen-1.
            show(activity, line, ++step);
        }
    }

    /** Idles the main Looper until no request, download or message is left. */
    public static void settle() throws Exception {
        // Both fields are read with get(null), so they are static. The client may still be null
        // before the first request, which the busy check allows for.
        Field client = HttpUtils.class.getDeclaredField("mClient");
        Field pool = ThreadPoolUtils.class.getDeclaredField("threadPool");
        client.setAccessible(true);
        pool.setAccessible(true);
        // Exits only after three checks in a row, 20 ms apart, find nothing busy; any busy check
        // resets the count to 0. Background threads can post work to the looper between checks, so
        // one quiet reading is not enough. For example, busy, quiet, quiet, busy, quiet, quiet,
        // quiet stops after the seventh check.
        for (int quiet = 0; quiet < 3; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            OkHttpClient okHttpClient = (OkHttpClient) client.get(null);
            // Busy means an OkHttp call is still running, a pool thread is still active, or the
            // main looper still holds messages.
            boolean busy = okHttpClient != null && okHttpClient.dispatcher().runningCallsCount() > 0
                    || ((ThreadPoolExecutor) pool.get(null)).getActiveCount() > 0
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    private static View top(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow()).getDecorView();
    }

    private static void show(MainActivity activity, String step, int number) throws Exception {
        System.out.println("== " + step);
        WebView wb = activity.findViewById(R.id.wb);
        System.out.println("webview: " + shadowOf(wb).getLastLoadedUrl());
        View top = top(activity);
        StringBuilder texts = new StringBuilder();
        texts(top, texts);
        // A dialog is reported only when the top view is not the activity's own decor view.
        System.out.println("dialog: " + (top == activity.getWindow().getDecorView() ? "none" : texts));
        ProgressBar pb = top.findViewById(R.id.downloading_pb);
        if (pb != null) {
            System.out.println("progress: " + pb.getProgress() + "/" + pb.getMax());
        }
        File apk = new File(Environment.getExternalStorageDirectory(), "llcf/llcffinance.apk");
        if (apk.exists()) {
            System.out.println("downloaded: " + apk + " (" + apk.length() + " bytes)");
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // Peeking does not consume the intent, so later steps keep reporting the same started
        // intent.
        Intent started = shadowOf(activity).peekNextStartedActivity();
        System.out.println("started: " + (started == null ? "none" : started));
        System.out.println("finished: " + activity.isFinishing());
        // Bitmap.createBitmap rejects zero sizes, so a window that has not been laid out is drawn
        // as 1×1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, top.getWidth()), Math.max(1, top.getHeight()), Bitmap.Config.ARGB_8888);
        top.draw(new Canvas(bitmap));
        File png = new File("target/screen-" + number + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first. TextView subclasses such as buttons are taken as text and not
     * descended into.
     */
    private static void texts(View view, StringBuilder texts) {
        if (view instanceof TextView) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
