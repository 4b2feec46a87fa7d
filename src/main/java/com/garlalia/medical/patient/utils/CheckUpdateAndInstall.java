/*
 * Asks the server's getAppVersion.action endpoint about a newer build, sending the installed
 * versionCode, a channel code and a flag that depends on the package name. isForceUpdate does this
 * in one call and reports only the forcedUpdate field. checkVersion does it through a callback,
 * shows an update dialog and sends CHECK_UPDATE_AND_INSTALL_MSG to the caller's Handler when the
 * caller may carry on. Accepting the dialog calls update, which queues a DownloadManager job and
 * registers the single DownloadCompleteReceiver. That receiver opens the installer for the
 * finished file, unregisters itself and clears the shared listening flag so that a later update
 * can start.
 */
package com.garlalia.medical.patient.utils;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.garlalia.medical.patient.MedicalApp;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.net.Dict;
import com.garlalia.medical.patient.net.NetAccess;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateAndInstall {

    /**
     * The what-value posted to the caller's Handler on every path where checkVersion lets the
     * caller continue.
     */
    public static int CHECK_UPDATE_AND_INSTALL_MSG = 42;

    // 判断是否需要强制升级
    public static boolean isForceUpdate(Context context){

        // Stays false on every failure path: no package info, a null or empty response, or JSON
        // without a forcedUpdate key.
        boolean result = false;

        PackageInfo pkgInfo;
        try {
            pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        // 病人端使用flag=A2，其他使用A1
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("version", Integer.toString(pkgInfo.versionCode));
        params.addQueryStringParameter("channel", Dict.ANDROID_DEVICE_CODE);
        String flag = context.getPackageName().equals("com.garlalia.medical.patient")
                ? "A2" : "A1";
        params.addQueryStringParameter("flag", flag);

        // The raw body is used as is; a null or empty body leaves the result false.
        String response = NetAccess.postSyncForRawResult("getAppVersion.action", params);

        if (response != null && !response.isEmpty()) {

            try {
                JSONObject object = new JSONObject(response);
                String forcedUpdate = object.getString("forcedUpdate");
                // Only the exact string "1" counts as forced, so "0", "true" or any other value
                // returns false.
                result = forcedUpdate.equals("1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    // 检查并安装
    // showHint 没有新版本时是否提示用户
    public static void checkVersion(final Context context, final boolean showHint, final Handler handler) {

        // Without package info there is no version to send, so it returns before any request and
        // the handler is never notified.
        PackageInfo pkgInfo;
        try {
            pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // Carries the same three keys as the RequestParams in isForceUpdate, in the map form that
        // the callback-based call takes.
        HashMap<String,String > params = new HashMap<>();
        params.put("version", Integer.toString(pkgInfo.versionCode));
        params.put("channel", Dict.ANDROID_DEVICE_CODE);
        String flag = context.getPackageName().equals("com.garlalia.medical.patient")
                ? "A2" : "A1";
        params.put("flag", flag);

        NetAccess.postForRawResult("getAppVersion.action", params
                , new NetAccess.NetCallBack<String>() {

            @Override
            public void onSuccess(String result) {

                // An empty body means the app is already current; any non-empty body is parsed as
                // update details.
                boolean hasNewVersion = result != null && !result.isEmpty();

                if (!hasNewVersion) {
                    if (showHint) {
                        Toast.makeText(context, R.string.no_update_message, Toast.LENGTH_SHORT).show();
                    }

                    if (handler != null) {
                        // Sent even when there is no update, so a caller waiting on the handler is
                        // never left blocked.
                        handler.sendEmptyMessage(CHECK_UPDATE_AND_INSTALL_MSG);
                    }

                } else {

                    try {
                        JSONObject object = new JSONObject(result);
                        final String updateDescription = object.getString("updateDescription");
                        final String forcedUpdate = object.getString("forcedUpdate");
                        // The remark value is handed to update as the download URL.
                        final String remark = object.getString("remark");

                        // Not cancelable, so back or an outside tap cannot close the dialog; the
                        // user must press a button.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                                .setTitle(R.string.update_title)
                                .setMessage(updateDescription)
                                .setCancelable(false)
                                .setPositiveButton(R.string.superman_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        update(remark);
                                        // Only a forced update notifies the handler after OK. On
                                        // an optional update, OK starts the download without a
                                        // message, and only the cancel button sends one.
                                        if (handler != null && forcedUpdate.equals("1")) {
                                            handler.sendEmptyMessage(CHECK_UPDATE_AND_INSTALL_MSG);
                                        }
                                    }
                                });

                        // The cancel button is added only for exactly "0"; "1" or any other value
                        // leaves OK as the only way out.
                        if (forcedUpdate.equals("0")) {
                            builder.setNegativeButton(R.string.superman_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (handler != null) {
                                        handler.sendEmptyMessage(CHECK_UPDATE_AND_INSTALL_MSG);
                                    }
                                }
                            });
                        }

                        builder.show();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Malformed JSON or a missing key skips the dialog but still releases the
                        // caller.
                        if (handler != null) {
                            handler.sendEmptyMessage(CHECK_UPDATE_AND_INSTALL_MSG);
                        }
                    }
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (handler != null) {
                    // A network failure is treated like "no update" as far as the caller is
                    // concerned.
                    handler.sendEmptyMessage(CHECK_UPDATE_AND_INSTALL_MSG);
                }
            }
        }
                , false);
    }

    // 更新应用程序
    static synchronized void update(String url) {

        // The synchronized method and this flag together let only one download and one receiver
        // registration be pending at a time. A second call, for example a repeated OK tap, returns
        // here.
        if (DownloadCompleteReceiver.listening) {
            // 下载在继续
            return;
        }

        //创建下载任务
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        // The application context is used so that the receiver registration does not depend on the
        // Activity that showed the dialog.
        Context context = MedicalApp.getInstance();
        //获取应用程序名
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        //设置描述
        request.setDescription(context.getResources().getString(R.string.update_title));
        request.setTitle(appName);
        //设置允许使用的网络类型，这里只允许wifi
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        //允许使用MediaScanner扫描这个文件
        request.allowScanningByMediaScanner();
        //下载时及下载完成后，通知栏都显示
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        //指定下载到外部公共下载文件夹内，文件名
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                context.getApplicationInfo().name + ".apk");

        //注册广播接收者，监听下载状态
        context.registerReceiver(DownloadCompleteReceiver.getInstance(),
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        //获取下载管理器
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        //将任务加入队列
        downloadManager.enqueue(request);
        // Set only after the job is queued; the receiver clears it when the completion broadcast
        // arrives.
        DownloadCompleteReceiver.listening = true;
    }

    // 下载完成广播接收者
    static class DownloadCompleteReceiver extends BroadcastReceiver {

        /**
         * Shared with update(); it is true from registration until the first download-complete
         * broadcast.
         */
        public static boolean listening = false;
        private static DownloadCompleteReceiver instance;

        /**
         * Lazily creates a single instance so that registerReceiver and unregisterReceiver act on
         * the same object.
         */
        public static DownloadCompleteReceiver getInstance() {

            if (instance == null) {
                instance = new DownloadCompleteReceiver();
            }

            return instance;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // The filter registers only this action; the check guards against other intents
            // reaching the receiver.
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {

                // 下载完成
                long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // DownloadManager returns null for an unknown id or an unsuccessful download, so
                // the installer opens only for a finished file.
                Uri downloadFileUri = downloadManager.getUriForDownloadedFile(downloadApkId);

                if (downloadFileUri != null) {

                    //自动安装刚下好的apk
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
                    // NEW_TASK is needed because the receiver's context is not an Activity, and
                    // starting an activity from such a context requires it.
                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(install);
                }

                //解绑广播
                context.unregisterReceiver(getInstance());
                DownloadCompleteReceiver.listening = false;
            }
        }
    }
}
