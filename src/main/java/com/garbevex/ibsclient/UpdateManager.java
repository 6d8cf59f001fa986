/*
 * Checks a server for a newer APK, downloads it to the public Downloads directory and offers to
 * install it. checkApkUpdate picks one of two sources by Config.isDvsGroup(): an asynchronous GET
 * to the URL given to the constructor, or a POST to the home URL that blocks until it returns.
 * Both report 200 with an UpdateApkItem or -1 with null. The caller then passes the item to
 * updateApk, which skips ignored or not-newer versions, reuses or downloads the file, and shows a
 * dialog whose install button launches the system installer. The Handler is created with the
 * instance, so dialogs and toasts run on the looper of the thread that built it.
 */
package com.garbevex.ibsclient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garbevex.ibsclient.utils.AppSharedPreferences;
import com.garbevex.ibsclient.utils.HttpUtil;
import com.garbevex.ibsclient.utils.PostBody;
import com.garbevex.ibsclient.utils.Utils;
import com.yanzhenjie.kalle.Kalle;
import com.yanzhenjie.kalle.download.Callback;
import com.yanzhenjie.kalle.simple.SimpleCallback;
import com.yanzhenjie.kalle.simple.SimpleResponse;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class UpdateManager {
    private final String TAG = "sl-UpdateManager";
    private Context mContext;
    private String mUpdateUrl;
    private Handler mHandler = new Handler();

    /**
     * Filled from either source's JSON; keys missing from the reply leave the opt* defaults,
     * meaning empty strings, 0 or false.
     */
    public class UpdateApkItem {
        String updateId;
        boolean isForce;
        String downloadUrl;
        String versionName;
        String appName;
        String detail;
        int versionCode;

        @Override
        public String toString() {
            return "UpdateApkItem{" +
                    "updateId='" + updateId + '\'' +
                    ", isForce=" + isForce +
                    ", downloadUrl='" + downloadUrl + '\'' +
                    ", versionName='" + versionName + '\'' +
                    ", appName='" + appName + '\'' +
                    ", detail='" + detail + '\'' +
                    ", versionCode=" + versionCode +
                    '}';
        }
    }

    public UpdateManager(Context context, String url) {
        mContext = context;
        mUpdateUrl = url;
    }

    /**
     * Example: with ignoreApkVersionCode stored as 115, an item with versionCode 115 returns at
     * the ignore check, while 116 passes and, being above 112, is downloaded.
     */
    public void updateApk(UpdateApkItem updateApkItem, boolean showNotify) {
        if (updateApkItem == null || TextUtils.isEmpty(updateApkItem.downloadUrl)) {
            Timber.d("not need update ");
            return;
        }

        // The stored value is a string defaulting to 0, so the comparison is on the decimal text
        // of versionCode.
        if (AppSharedPreferences.get("ignoreApkVersionCode", "0").equals(String.valueOf(updateApkItem.versionCode))) {
            Timber.d("not need update,ignore = true");
            return;
        }
        Timber.d("updateApk: " + updateApkItem.toString());
        // 112 is the same number checkIbsUpdate sends as versionNumber. Only a strictly larger
        // code is offered, so the two values have to change together.
        if (updateApkItem.versionCode > 112) {

            // The waiting toast is delayed 2 seconds and cancelled when the download callback
            // arrives. A cached valid APK answers at once, so it shows no toast.
            Runnable runnable = () -> {
                Toast.makeText(mContext, "正在检测，请稍候...", Toast.LENGTH_LONG).show();
            };
            if (showNotify)
                mHandler.postDelayed(runnable, 2000);

            downloadAPK(updateApkItem.downloadUrl, (code, path, total) -> {
                mHandler.removeCallbacks(runnable);
                // Only code 0 carries a path; on failure the callback gets 1 and nothing more is
                // shown here.
                if (code == 0) {
                    mHandler.post(() -> {

                        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_update, null);
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
                        // Back and outside touches cannot close the dialog. A forced update also
                        // hides the later and ignore buttons, so installing is the only way out.
                        dialogBuilder.setCancelable(false);
                        dialogBuilder.setView(view);
                        AlertDialog alertDialog = dialogBuilder.create();
                        TextView detail = view.findViewById(R.id.detail);
                        detail.setText(Html.fromHtml(updateApkItem.detail));
                        if (updateApkItem.isForce) {
                            view.findViewById(R.id.button1).setVisibility(View.GONE);
                            view.findViewById(R.id.ignore).setVisibility(View.GONE);
                        }
                        view.findViewById(R.id.button1).setOnClickListener(v -> {
                            alertDialog.dismiss();
                        });
                        view.findViewById(R.id.button2).setOnClickListener(v -> {
                            // path arrives as an Object; the cast holds because the code 0 calls
                            // always pass a String path. The version code and id being installed
                            // are stored before dismissing.
                            installAPK(new File((String) path));
                            AppSharedPreferences.set("updateVersionCode", updateApkItem.versionCode);
                            AppSharedPreferences.set("updateId", updateApkItem.updateId);
                            alertDialog.dismiss();
                        });
                        view.findViewById(R.id.ignore).setOnClickListener((v) -> {
                            // Writes the value checked at the top of updateApk, so this version
                            // code is skipped from now on and only a different one is offered.
                            AppSharedPreferences.set("ignoreApkVersionCode", String.valueOf(updateApkItem.versionCode));
                            Toast.makeText(mContext, "该版本不会再提示升级", Toast.LENGTH_SHORT).show();
                            alertDialog.dismiss();
                        });
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.show();
                        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    });
                }
            });
        } else {
            // A code at or below 112 only produces the up-to-date toast, and only when showNotify
            // is set.
            if (showNotify)
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, "已经是最新版本", Toast.LENGTH_SHORT).show();
                    }
                });
        }

    }

    private void checkIbsUpdate(CommonCallback commonCallback) {
        Timber.d("checkIbsUpdate: ");
        PostBody params = new PostBody().put("userId", Utils.getUserId()).put("type", 1).put("versionNumber", 112);
        String url = MainActivity.instance().getHomeUrl() + "/system/getUpdateInfo";
        // request returns the response body, so this method holds its calling thread until the
        // POST completes.
        String response = new HttpUtil(url, 5000).request(params.build());
        if (!TextUtils.isEmpty(response)) {
            try {
                UpdateApkItem updateApkItem = new UpdateApkItem();
                JSONObject root = new JSONObject(response);
                // Only a reply with code 0 and a data object whose hasStrategy is true yields an
                // item; an empty reply, bad JSON or any other shape ends in resp(-1, null). This
                // source's keys are versionNumber, version, packageName and descript, not the
                // names the DVS source reads.
                if (root.optInt("code", -1) == 0) {
                    JSONObject data = root.optJSONObject("data");
                    if (data != null) {
                        if (data.optBoolean("hasStrategy")) {
                            updateApkItem.downloadUrl = data.optString("downloadUrl");
                            updateApkItem.versionName = data.optString("version");
                            updateApkItem.appName = data.optString("packageName");
                            updateApkItem.versionCode = data.optInt("versionNumber");
                            updateApkItem.detail = data.optString("descript");
                            updateApkItem.updateId = data.optString("updateId");
                            updateApkItem.isForce = data.optBoolean("isForce", false);
                            commonCallback.resp(200, updateApkItem);
                            return;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        commonCallback.resp(-1, null);
    }

    private void checkDvsUpdate(CommonCallback commonCallback) {
        // Kalle runs the GET asynchronously and calls back when it completes. A JSON error or a
        // failed request both give resp(-1, null).
        Kalle.get(mUpdateUrl).perform(new SimpleCallback<String>() {
            @Override
            public void onResponse(SimpleResponse<String, String> response) {
                Timber.d("onResponse: " + response.code());
                if (response.isSucceed()) {
                    UpdateApkItem updateApkItem = new UpdateApkItem();
                    Timber.d("server apk info: " + response.succeed().replace("\r\n", "").replace(" ", ""));
                    JSONObject updateJson = null;
                    try {
                        updateJson = new JSONObject(response.succeed());
                        // Missing keys become empty strings, 0 or false. A reply without
                        // downloadUrl is dropped by updateApk as not needing an update, and one
                        // without versionCode falls to the up-to-date branch.
                        updateApkItem.updateId = updateJson.optString("updateId");
                        updateApkItem.isForce = updateJson.optBoolean("isForce");
                        updateApkItem.versionCode = updateJson.optInt("versionCode");
                        updateApkItem.versionName = updateJson.optString("versionName");
                        updateApkItem.downloadUrl = updateJson.optString("downloadUrl");
                        updateApkItem.detail = updateJson.optString("detail");
                        updateApkItem.appName = updateJson.optString("appName");
                        commonCallback.resp(200, updateApkItem);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        commonCallback.resp(-1, null);
                    }
                } else
                    commonCallback.resp(-1, null);
            }
        });
    }

    /**
     * Both branches answer only through commonCallback; the DVS branch returns before its answer
     * arrives.
     */
    public void checkApkUpdate(CommonCallback commonCallback) {
        Log.v(TAG, "checkApkUpdate");
        if (Config.isDvsGroup())
            checkDvsUpdate(commonCallback);
        else
            checkIbsUpdate(commonCallback);
    }

    protected void installAPK(File file) {
        if (!file.exists()) {
            return;
        }
        Timber.d("installAPK, file: " + file.getAbsolutePath());
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(mContext, "com.garbevex.dvs.xuanen.fileprovider", file);
            List<ResolveInfo> resInfoList = mContext.getPackageManager()
                    .queryIntentActivities(installIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // Read and write access to the content URI is granted to each package that resolves
            // the view intent, in addition to the read flag on the intent itself.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                mContext.grantUriPermission(packageName, contentUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            installIntent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
        }
        // NEW_TASK lets the installer start from a context that is not an Activity.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(installIntent);
    }

    void downloadAPK(String url, Utils.ICallback callback) {
        Log.v(TAG, "downloadAPK, url: " + url);
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String dirPath = file.getAbsolutePath();
        // The saved name is everything after the last slash; for example, a URL ending in
        // /pkg/client-2.apk is stored as client-2.apk in Downloads.
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        File saveFile = new File(dirPath, fileName);
        // A file of that name from an earlier download is reused, with no network call, when it
        // checks as a valid APK; otherwise it is deleted so the download starts fresh.
        if (saveFile.exists()) {
            if (Utils.apkIsValid(mContext.getPackageManager(), saveFile.getAbsolutePath())) {
                callback.resp(0, saveFile.getAbsolutePath(), 0);
                return;
            } else {
                Timber.d("apk invalid ,del " + saveFile.getAbsolutePath());
                saveFile.delete();
            }
        }
        Kalle.Download.get(url)
                .directory(dirPath)
                .fileName(fileName)
                .perform(new Callback() {
                    @Override
                    public void onStart() {
                        Log.v(TAG, "onStart");
                    }

                    @Override
                    public void onFinish(String path) {
                        Log.v(TAG, "onFinish: " + path);
                        // The finished download is validated again. An invalid file gets a toast,
                        // is deleted and is reported as code 1 with 0 in place of a path.
                        if (Utils.apkIsValid(mContext.getPackageManager(), path)) {
                            callback.resp(0, path, 0);
                        } else {
                            Toast.makeText(mContext, "安装包下载失败", Toast.LENGTH_SHORT).show();
                            if (saveFile.exists())
                                saveFile.delete();
                            callback.resp(1, 0, 0);
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                        e.printStackTrace();
                        Log.v(TAG, "onException: ");
                        // Errors report the same code 1 as an invalid file, so updateApk shows no
                        // dialog in either case.
                        callback.resp(1, 0, 0);
                    }

                    @Override
                    public void onCancel() {
                        Log.v(TAG, "onCancel: ");
                    }

                    @Override
                    public void onEnd() {
                        Log.v(TAG, "onEnd: ");
                    }
                });
    }


}
