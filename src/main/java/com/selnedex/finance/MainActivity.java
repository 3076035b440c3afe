/*
 * Hosts a WebView showing the portal page and checks for an app update when the activity is
 * created. The update response is parsed as JSON, and its integer version code is compared with
 * the installed one. If the server's code is higher, a dialog lists the release notes. Choosing
 * confirm downloads the APK to external storage while a progress bar updates. The installer opens
 * only after the downloaded archive's package name and signatures match the running app.
 */
package com.selnedex.finance;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selnedex.finance.bean.UpdateBean;
import com.selnedex.finance.constants.UrlConstants;
import com.selnedex.finance.download.LoadFileRunnable;
import com.selnedex.finance.download.OnDownLoadFileListener;
import com.selnedex.finance.network.HttpMethod;
import com.selnedex.finance.network.HttpUtils;
import com.selnedex.finance.network.RequestCallBack;
import com.selnedex.finance.network.ResponseInfo;
import com.selnedex.finance.utils.DialogUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity implements View.OnClickListener{

    private static final String TAG = "MainActivity";
    private WebView mWv;
    private WebSettings webSettings;
    /**
     * Set by parse from the update response and read by showDownloadingDialog after confirm is
     * pressed; stays null if no response was parsed.
     */
    private String mDownloadUrl;
    /**
     * Time of the last back press that showed the exit toast; starting at 0 means the first press
     * always shows the toast.
     */
    private long firstTime;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // initView must run first because initData reads mWv.
        initView();
        initData();
    }

    private void initView() {
        mWv = findViewById(R.id.wb);
    }

    private void initData() {
        // The update check is sent before the WebView is configured, and its result is handled
        // only in the callback.
        toCheckUpdate();
        webSettings = mWv.getSettings();
        //自适应屏幕
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false); //网页不可访问本地文件
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); //设置缓存模式

        // 启用H5页面的localStorage
        webSettings.setDomStorageEnabled(true);

        // 提高渲染优先级
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // The custom client keeps every followed link inside this WebView.
        mWv.setWebViewClient(new DecisionAnalysisClient());
        mWv.loadUrl("http://portal.example");
    }

    /**
     * 升级检查
     */
    private void toCheckUpdate() {
        HttpUtils.send(HttpMethod.GET, UrlConstants.UPDATE_URL, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> response) {
                // Only a successful response is parsed; onFailure is empty, so a failed check
                // shows nothing.
                parse(response.result);
            }

            @Override
            public void onFailure(IOException error, String msg) {
            }

        });
    }

    /**
     * Any exception raised here, from a missing package, malformed JSON, a null field or a
     * non-numeric vid, is caught and logged, and then no dialog appears.
     */
    private void parse(String result) {
        // 版本判断
        PackageManager packageManager = getPackageManager();
        // 获取当前应用的版本号
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            int oldvsCode = packageInfo.versionCode;
            Gson gson= new Gson();
            UpdateBean updateBean = gson.fromJson(result, UpdateBean.class);
            String content = updateBean.content;
            mDownloadUrl = updateBean.downloadUrl;
            String vid = updateBean.vid;
            // vid must be an integer string; for example, "12" against an installed code of 11
            // shows the dialog, while 11 or lower does nothing.
            int versioncode = Integer.parseInt(vid);
            if(oldvsCode < versioncode) {
                View dialogView = View.inflate(this, R.layout.dialog_show_update, null);
                LinearLayout rlContent = dialogView.findViewById(R.id.dialog_update_rl);
                TextView titleView = dialogView.findViewById(R.id.dialog_update_tv_title);
                TextView tvCancel = dialogView.findViewById(R.id.dialog_update_tv_cancel);
                TextView tvConfirm = dialogView.findViewById(R.id.dialog_update_tv_confirm);
                // Both buttons go to onClick, which tells them apart by view id.
                tvCancel.setOnClickListener(this);
                tvConfirm.setOnClickListener(this);
                // Release notes are '#'-separated; "a#b" adds two grey 14-size lines to the dialog
                // body.
                String[] split = content.split("#");
                if (split != null) {
                    for (int x = 0; x < split.length; x ++) {
                        TextView tv = new TextView(this);
                        tv.setText(split[x]);
                        tv.setTextColor(Color.parseColor("#999999"));
                        tv.setTextSize(14);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                                , LinearLayout.LayoutParams.WRAP_CONTENT);
                        rlContent.addView(tv, layoutParams);
                    }
                    DialogUtil.getInstance().createDialog(MainActivity.this, dialogView, 266, 200);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "E:" + e.toString());
            e.printStackTrace();
        }

    }

    private void showDownloadingDialog() {
        View view = View.inflate(this, R.layout.dialog_download_app, null);
        ProgressBar pb = view.findViewById(R.id.downloading_pb);
        // The APK is written to a fixed subfolder of external storage, and success handling
        // rebuilds the same path.
        String localPath = Environment.getExternalStorageDirectory() + "/llcf/";
        DialogUtil.getInstance().createDialog(this, view, 300, 130);
        HttpUtils.loadFileRequest(mDownloadUrl, localPath + "llcffinance.apk", new OnDownLoadFileListener() {

            @Override
            public void downLoadStart(float fileSize) {

            }

            @Override
            public void downLoadProgress(float progress, float downLoadFileSize, float fileSize) {
                // progress arrives as a whole percentage from 0 to 100.
                pb.setProgress((int) progress);
            }

            @Override
            public void downLoadSuccess(LoadFileRunnable loadFileRunnable) {
                // The progress dialog is dismissed on both success and failure.
                DialogUtil.getInstance().dismiss();
                //安装APK
                File apkFile = new File(localPath, "llcffinance.apk");
                // If the archive does not come from this same app, the method returns without
                // opening the installer.
                if (!isSignedAsThisApp(apkFile)) {
                    Log.d(TAG, "apk package or signature mismatch");
                    return;
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setDataAndType(Uri.fromFile(apkFile),
                        "application/vnd.android.package-archive");
                startActivityForResult(intent, 0);
            }

            @Override
            public void downLoadFailure(LoadFileRunnable loadFileRunnable) {
                DialogUtil.getInstance().dismiss();
            }
        });
    }

    /**
     * Returns true only when the archive parses, names this app's package, carries at least one
     * signature, and its signature array equals the installed one element by element in the same
     * order.
     */
    private boolean isSignedAsThisApp(File apkFile) {
        PackageManager pm = getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archiveInfo.signatures != null && archiveInfo.signatures.length > 0
                    && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        // Each button dismisses the update dialog; confirm then starts the download.
        switch (v.getId()) {
            case R.id.dialog_update_tv_cancel:
                DialogUtil.getInstance().dismiss();
                break;
            case R.id.dialog_update_tv_confirm:
                DialogUtil.getInstance().dismiss();
                showDownloadingDialog();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Double-press to exit: a press at 10000 ms with firstTime 0 shows the toast and stores
        // 10000; a press at 11500 ms is within 2000 ms, so the activity finishes. Returning true
        // consumes the back key, and other keys fall through.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            long secondTime = System.currentTimeMillis();
            if (secondTime - firstTime > 2000) {
                Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                firstTime = secondTime;
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    class DecisionAnalysisClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads each URL in this same view and returns true so the system does not also handle
            // it.
            view.loadUrl(url);
            return true;
        }
    }
}
