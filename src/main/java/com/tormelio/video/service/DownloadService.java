/*
 * Downloads an update APK in an IntentService and starts the installer. start() packs a
 * VersionModel into the intent, and onHandleIntent, on the worker thread, builds a per-version
 * file name and calls downloadApk. downloadApk reuses a cached file if it parses as a package.
 * Otherwise it streams the response to the cache, reports progress through notification 10011 and
 * EventBus, checks the result and launches installation. initNotification must run before the copy
 * loop uses the builder and manager, and toasts are sent to the UI thread.
 */
package com.tormelio.video.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.NotificationCompat;

import okhttp3.Response;

import com.tormelio.video.ApplicationD;
import com.tormelio.video.R;
import com.tormelio.video.entitys.EvenEn;
import com.tormelio.video.entitys.VersionModel;
import com.p.library.util.CacheUtils;
import com.p.library.util.Logger;
import com.p.library.util.MessageUtils;
import com.p.library.ok.HttpManager;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DownloadService extends IntentService {

    /**
     * Both stay null until initNotification runs. Only the download branch calls it, so the
     * cached-file branch never touches them.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;


    /**
     * The "EXTRA_ACTIVITY" key must match the one onHandleIntent reads.
     */
    public static void start(Context context, VersionModel versionModel) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("EXTRA_ACTIVITY", versionModel);
        context.startService(intent);
    }

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null when the extra is missing, in which case nothing happens.
        VersionModel downloadApkEntity = (VersionModel) intent.getSerializableExtra("EXTRA_ACTIVITY");

        Logger.info("onHandleIntent");

        // For example, a version of 21 gives "ExampleApp21.apk", so each version has its own cache
        // file.
        if (downloadApkEntity != null)
            downloadApk(downloadApkEntity.getPackageUrl(), "ExampleApp" + downloadApkEntity.getVersion() + ".apk");


    }

    private void downloadApk(String url, String downApkName) {
        File file = CacheUtils.getCacheFile(downApkName);
        // A partial file left by an interrupted download fails the package check, so it falls to
        // the else branch and is downloaded again.
        if (file.exists() && file.isFile() && isValidApk(file)) {
            ApplicationD.getInstance().startActivity(createInstallIntent(file.getPath()));
        } else {
            showToast("开始下载");
            initNotification();
            // A blocking call, which is allowed here because onHandleIntent runs off the main
            // thread. A null response is reported as a network error.
            Response response = HttpManager.getInstance().execute(url);
            if (response == null) {
                showToast(getString(R.string.error_http));
                return;
            }
            if (!response.isSuccessful()) {
                showToast(getString(R.string.error_json) + "!");
                return;
            }
            InputStream input = null;
            FileOutputStream output = null;
            try {
                input = response.body().byteStream();
                long totalCount = response.body().contentLength();
                long downCount = 0;
                byte[] buffer = new byte[2 * 1024];
                // Clears a stale or broken file before writing a new one.
                if (file.exists()) {
                    file.delete();
                }
                output = new FileOutputStream(file);
                int read = -1;
                int lastPercent = -1;
                int percent = 0;
                // The percentage is computed in long before the cast, so 100*downCount cannot
                // overflow int. For example, 1,000,000 of 4,000,000 bytes gives 25.
                while ((read = input.read(buffer)) != -1) {
                    downCount += read;
                    output.write(buffer, 0, read);
                    // With no length given (-1 or 0) the progress stays at 0 until the end.
                    percent = totalCount > 0 ? (int) (100 * downCount / totalCount) : 0;
                    // Only refresh the notification when the percentage changes
                    if (lastPercent != percent) {
                        // lastPercent starts at -1, so the first chunk always updates, even at 0%.
                        // After that there are at most about 101 updates.
                        notificationBuilder.setContentTitle("正在下载新版本");
                        EventBus.getDefault().post(new EvenEn.EventDownloadPercent(percent));
                        notificationBuilder.setProgress(100, percent, false);
                        notificationManager.notify(10011, notificationBuilder.build());
                    }
                    lastPercent = percent;
                }
                // Called before isValidApk reads the file back from disk.
                output.flush();
                // If the file does not parse as a package, the progress notification is removed
                // and no toast is shown.
                if (isValidApk(file)) {
                    notificationBuilder.setContentTitle("下载完成").setContentText("点击安装").setProgress(0, 0, false);
                    // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of any matching
                    // pending intent.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, createInstallIntent(file.getPath()), PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationBuilder.setContentIntent(pendingIntent);
                    notificationBuilder.setAutoCancel(true);
                    notificationManager.notify(10011, notificationBuilder.build());
                    // Installation starts straight away, and the notification stays as a
                    // tap-to-install fallback.
                    ApplicationD.getInstance().startActivity(createInstallIntent(file.getPath()));
                } else {
                    notificationManager.cancel(10011);
                }
            } catch (IOException e) {
                // Read and write failures share the network-error toast.
                showToast(getString(R.string.error_http));
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * True only when PackageManager can read package info from the archive. Any exception counts
     * as invalid.
     */
    private boolean isValidApk(File file) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
            if (info != null) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }


    /**
     * Toasts must be shown on the main thread, while this service works on a background thread.
     */
    private void showToast(final String message) {
        HttpManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageUtils.showShortToast(message);
            }
        });

    }

    private void initNotification() {
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(
                R.mipmap.ic_launcher);
    }

    private Intent createInstallIntent(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
        return intent;
    }


}
