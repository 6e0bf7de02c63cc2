/*
 * Downloads one file from the URL in the start intent into a folder under the app storage root,
 * shows progress in a custom notification, and offers to install the result as an Android package.
 * onCreate builds the notification, the single worker thread and a handler on the creating thread.
 * onStartCommand sets the file name and URL and starts the worker. The worker talks to the handler
 * only by message codes: 1 carries a progress percent, 0 reports failure and 4 reports completion.
 * After the transfer ends or fails with an I/O error, the worker calls stopSelf.
 */
package com.galsazo.anxinsao.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.galsazo.anxinsao.R;
import com.galsazo.anxinsao.base.AppConstants;
import com.galsazo.anxinsao.base.FileUtil;
import com.galsazo.anxinsao.base.NotificationHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;

public class DownloadService extends Service {

    private Notification notification;

    private RemoteViews remoteViews;

    private Handler handler;

    /**
     * Upper bound of the progress bar, matching the 0–100 percent values sent in arg1.
     */
    private final int maxProgress = 100;

    /**
     * Built once in onCreate, and a Thread can be started only once, so one service instance
     * performs at most one download.
     */
    private Thread downloadThread;

    private HttpURLConnection connection = null;

    private String saveDirectory;

    private String fileName;

    private String url;

    private NotificationHelper notificationHelper;

    @Override
    public void onCreate() {
        connection = null;
        // Relative to AppConstants.STORAGE_DIR; the trailing slash lets fileName be appended
        // directly.
        saveDirectory = "download/";
        FileUtil.createDirectory(saveDirectory);
        // Placeholder name, used until onStartCommand supplies the "filename" extra.
        fileName = (new Date()).toString();
        url = "";

        notificationHelper = new NotificationHelper(this);
        remoteViews = new RemoteViews(getPackageName(), R.layout.notification_download_progress);

        // The notification shares remoteViews, so later setProgressBar and setTextViewText calls
        // change what the next post under id 2 shows.
        notification = notificationHelper.createBuilder().setContent(remoteViews)
                .setTicker(getResources().getString(R.string.downloading))
                .setSmallIcon(R.mipmap.app_icon)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .build();

        downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                OutputStream out = null;
                try {
                    // Runs before any connection is opened; a name that resolves outside the save
                    // folder throws IOException and goes straight to the failure path.
                    resolveDownloadFile();
                    URL url = new URL(DownloadService.this.url);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(30 * 1000);
                    connection.setReadTimeout(30 * 1000);
                    connection.connect();

                    // getContentLength gives -1 when the server sends no length; progress messages
                    // are then skipped, but the file is still written.
                    int length = connection.getContentLength();
                    in = new BufferedInputStream(connection.getInputStream());
                    out = new FileOutputStream(AppConstants.STORAGE_DIR + saveDirectory + fileName);

                    final byte data[] = new byte[1024];
                    long localBytesLength = 0;
                    int byteLength = 0;
                    // Starting below zero makes the first chunk post a progress update even when
                    // it rounds to 0%.
                    int currentProgress = -1;
                    while ((byteLength = in.read(data)) != -1) {
                        localBytesLength += byteLength;
                        out.write(data, 0, byteLength);

                        // A message is posted only when the integer percent rises, so there are at
                        // most about 101 updates however many chunks arrive. Example: length 2048,
                        // first read of 1024 bytes gives 1024*100/2048 = 50 > -1, sending 50; the
                        // next read gives 100. The long multiply keeps large files from
                        // overflowing int.
                        if (length > 0 && (int) (localBytesLength * 100 / length) > currentProgress) {
                            currentProgress = (int) (localBytesLength * 100 / length);

                            Message message = new Message();
                            message.what = 1;
                            message.arg1 = (int) (localBytesLength * 100 / length);
                            handler.sendMessage(message);
                        }
                    }

                    out.flush();
                    out.close();
                    in.close();
                    // Nulling after a successful close stops the finally block from closing the
                    // streams again; if close throws, the still-set reference is closed there.
                    out = null;
                    in = null;

                    Message message = new Message();
                    // Code 4 makes the handler open the installer for the finished file.
                    message.what = 4;
                    handler.sendMessage(message);
                } catch (MalformedURLException e) {
                    DownloadService.this.onDownloadFailed(e);
                } catch (ProtocolException e) {
                    DownloadService.this.onDownloadFailed(e);
                } catch (IOException e) {
                    DownloadService.this.onDownloadFailed(e);
                } finally {
                    // Runs on success and on every caught failure, so the connection is released
                    // either way.
                    if (connection != null) {
                        connection.disconnect();
                    }
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.i("downlaod thread", "finish");
                // Ends the service after its one download; notifications already posted by the
                // handler stay visible.
                stopSelf();
            }
        });

        // The no-argument Handler binds to the Looper of the thread running onCreate, so
        // notification updates and toasts run there and not on the worker.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        remoteViews.setProgressBar(R.id.notification_download_progress_content,
                                maxProgress, msg.arg1, false);
                        // Reposting under the same id 2 replaces the progress notification in
                        // place.
                        notificationHelper.postNotification(2, notification);
                        break;
                    case 0:
                        notificationHelper.cancelNotifications(2);
                        Toast.makeText(DownloadService.this, getResources().getString(R.string.download_failed),
                                Toast.LENGTH_SHORT).show();
                        break;
                    // 发送通知
                    case 2:
                        remoteViews.setTextViewText(R.id.notification_download_progress_title,
                                fileName);
                        notificationHelper.postNotification(2, notification);

                        break;
                    // 下载完成后执行安装提示
                    case 4:
                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service
                        // context.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(Uri.fromFile(new File(AppConstants.STORAGE_DIR
                                + saveDirectory + fileName)),
                                "application/vnd.android.package-archive");
                        startActivity(intent);
                        // Wraps the same intent so that tapping the replacement notification under
                        // id 2 reopens the installer; FLAG_UPDATE_CURRENT refreshes an existing
                        // PendingIntent with request code 1.
                        PendingIntent action = PendingIntent.getActivity(
                                getApplicationContext(),
                                1,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        notificationHelper.postNotification(2, fileName,
                                getString(R.string.press_to_install), action);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Both paths are canonicalised, and the target must lie strictly below the folder, because the
     * prefix includes the separator. Example: "a.apk" passes; "../a.apk" resolves to the parent
     * folder and throws.
     */
    private File resolveDownloadFile() throws IOException {
        File base = new File(AppConstants.STORAGE_DIR + saveDirectory).getCanonicalFile();
        File target = new File(AppConstants.STORAGE_DIR + saveDirectory + fileName).getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return target;
    }

    /**
     * Called on the worker; it only posts code 0, so the toast and the notification cancel happen
     * on the handler's thread.
     */
    private void onDownloadFailed(Exception e) {
        e.printStackTrace();
        Message message = new Message();
        message.what = 0;
        handler.sendMessage(message);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start that arrives while a download runs leaves its file name and url alone.
        if (intent != null && !downloadThread.isAlive()) {
            fileName = intent.getStringExtra("filename");
            url = intent.getStringExtra("url");
            if (fileName == null)
                fileName = (new Date()).toString();
            remoteViews.setTextViewText(R.id.notification_download_progress_title, fileName);
            if (!downloadThread.isAlive()) {
                downloadThread.start();
            }
        }
        // If the process is killed, the system recreates the service and redelivers the last
        // intent, so the download starts over in a new instance.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not offered.
        return null;
    }
}
