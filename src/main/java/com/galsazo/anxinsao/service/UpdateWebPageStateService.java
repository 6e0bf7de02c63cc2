/*
 * Works through a persisted queue of scanned URLs in the background. For each URL it reads the
 * stored history record and, depending on its state, queries a remote service for a verdict or
 * fetches similar URLs, then saves the record and tells the user. onStartCommand adds URLs and
 * starts one worker thread. The worker wakes every minute, processes the head of the queue with
 * checkUrl, and stops the service after two empty wakes in a row. Results flow through
 * handleResponse or the ResultFetchTask callbacks into the history store and showResult, while
 * failures move the URL to the tail through requeueUrl. requestPending keeps the worker idle while
 * a request is out, and onDestroy saves the remaining queue joined by "||" for onCreate to reload.
 */
package com.galsazo.anxinsao.service;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.galsazo.anxinsao.R;
import com.galsazo.anxinsao.activity.ResultActivity;
import com.galsazo.anxinsao.base.Logger;
import com.galsazo.anxinsao.base.NetworkUtils;
import com.galsazo.anxinsao.base.NotificationHelper;
import com.galsazo.anxinsao.base.PreferencesHelper;
import com.galsazo.anxinsao.history.HistoryDao;
import com.galsazo.anxinsao.model.HistoryRecord;
import com.galsazo.anxinsao.net.JsonHttpService;
import com.galsazo.anxinsao.net.ResultFetchTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class UpdateWebPageStateService extends Service {

    private Thread workerThread;

    private List<String> uncheckedUrls; // the list containing the urls to be requested for their states

    private String resultUrl; // notification url
    private String resultTitle; // notification title
    private HistoryDao resultStore;

    private NotificationHelper notificationHelper;

    private final long retryIntervalMs = 60 * 1000; // 60 seconds

    private static String TAG = "service";

    /**
     * 30 000 ms, i.e. 30 seconds, passed to netRequest as its timeout.
     */
    private int requestTimeoutMs = 5000 * 6;

    private JsonHttpService netRequest = null;

    private HttpURLConnection connection = null;

    private PreferencesHelper preferences;

    private HistoryRecord currentResult;

    private InputStream inputStream;

    private ResultFetchTask checkTask = null;

    /**
     * Set by the worker and cleared by response callbacks; volatile makes the change visible to
     * the worker loop across threads.
     */
    private volatile boolean requestPending = false;

    /**
     * Empty wakes left before the worker exits; the loop runs while it is at least 0, so from 1 it
     * takes two empty wakes (about two minutes) to stop.
     */
    private volatile int idleCycles = 1;

    /**
     * Counts notifications posted while the app is in the background; reset when a result arrives
     * in the foreground.
     */
    private int resultCount = 0;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "service on create");

        // Synchronized because onStartCommand, the worker and the callbacks all modify it; single
        // calls are atomic, but remove-then-add sequences are not.
        uncheckedUrls = Collections.synchronizedList(new ArrayList<String>());

        preferences = new PreferencesHelper(this);
        String uncheckedList = preferences.getString("uncheckedUrls", "");
        if (uncheckedList != null && !uncheckedList.equals("")) {
            // The saved string is joined with "||" by onDestroy; split takes a regex, so the pipes
            // are escaped. Example: "a||b" gives a and b.
            String[] urls = uncheckedList.split("\\|\\|");
            for (String url : urls) {
                uncheckedUrls.add(url);
            }
        }

        resultStore = new HistoryDao(this);
        notificationHelper = new NotificationHelper(this);
        netRequest = new JsonHttpService(this);
        netRequest.setUrl("http://api.urlcheck.example/Search.aspx");
        netRequest.setTimeout(requestTimeoutMs);

        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "service main thread run");
                requestPending = false;
                try {
                    while (idleCycles >= 0) {
                        Log.i(TAG, "list size : " + uncheckedUrls.size());
                        // wait needs the Runnable's monitor; here it works as a 60-second pause
                        // that an interrupt from onDestroy ends early.
                        synchronized (this) {
                            wait(retryIntervalMs);
                        }
                        // While a request is outstanding no new URL is taken, and the idle
                        // countdown is reset.
                        if (requestPending) {
                            idleCycles = 1;
                            continue;
                        }
                        if (!uncheckedUrls.isEmpty()) {
                            // Always takes the head; requeueUrl moves retried URLs to the tail so
                            // others get a turn.
                            checkUrl(uncheckedUrls.get(0));
                            idleCycles = 1;
                        } else {
                            idleCycles--;
                        }
                    }
                    // Leads to onDestroy, which writes the now-empty queue to preferences.
                    stopSelf();
                } catch (InterruptedException e) {
                    // interrupted from onDestroy, the service is already stopping
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String newlyAddedUrl = intent.getStringExtra("url");
            // The contains check keeps duplicates out of the queue.
            if (newlyAddedUrl != null && !uncheckedUrls.contains(newlyAddedUrl))
                uncheckedUrls.add(newlyAddedUrl);
            Log.i(TAG, "service start command : " + "<url>" + newlyAddedUrl
                    + " --- " + "<list-size>" + uncheckedUrls.size());
            // An empty queue stops the service whether or not the worker is running.
            if (!workerThread.isAlive() && uncheckedUrls != null && uncheckedUrls.size() != 0) {
                Log.i(TAG, "thread not alive");
                workerThread.start();
            } else if (uncheckedUrls.size() == 0) {
                stopSelf();
            }
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (workerThread != null && workerThread.isAlive()) {
            // Interrupting breaks the worker's wait or waitForCompletion with
            // InterruptedException, so run returns without calling stopSelf again.
            workerThread.interrupt();
            workerThread = null;
        } else {
            workerThread = null;
        }
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (checkTask != null) {
            checkTask.cancel(false);
            checkTask = null;
        }

        // Reverses onCreate's split. Example: [a, b, c] is saved as "a||b||c"; an empty queue
        // saves "" so nothing is reloaded.
        if (uncheckedUrls != null && uncheckedUrls.size() > 0) {
            Log.i("service", "interruptted");
            String newUrlsString = uncheckedUrls.get(0);
            int listSize = uncheckedUrls.size();
            for (int i = 1; i < listSize; i++) {
                newUrlsString += "||" + uncheckedUrls.get(i);
            }
            preferences.putString("uncheckedUrls", newUrlsString);
        } else {
            preferences.putString("uncheckedUrls", "");
        }
        Log.i(TAG, "service destory");
    }

    /**
     * With no network the URL goes to the tail. A missing record, state 1, or state 2 that already
     * has similar URLs drops it. State 2 without similar URLs starts a fetch task. Any other state
     * posts a remote query and blocks the worker until it completes, throwing InterruptedException
     * if onDestroy interrupts.
     */
    private void checkUrl(final String url) throws InterruptedException {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            requeueUrl(url);
        } else if ((currentResult = resultStore.getHistoryByTextOrdered(url, "asc")) == null) {
            uncheckedUrls.remove(url);
        } else if (currentResult.getUrlState() == 1) {
            uncheckedUrls.remove(url);
        } else if (currentResult.getUrlState() == 2) {
            if (currentResult.getSimilarUrls() == null) {
                // Set before launching so the worker loop pauses until a callback clears it.
                requestPending = true;
                if (checkTask != null) {
                    checkTask.cancel(true);
                    checkTask = null;
                }
                checkTask = createCheckTask();
                checkTask.setUrl(url);
                checkTask.execute();
            } else if (currentResult.getSimilarUrls() != null) {
                uncheckedUrls.remove(url);
            }
        } else {
            requestPending = true;
            // The form field "s" carries a URI-encoded JSON envelope whose "data" is itself a JSON
            // string; JSONObject.quote escapes quotes in the URL at both levels.
            String post = "s=" + Uri.encode("{\"header\": {\"state\": 1,"
                    + "\"kind\": 0,"
                    + "\"token\": \"" + "null" + "\","
                    + "\"version\": 1},"
                    + "\"data\": " + JSONObject.quote("{\"url\": " + JSONObject.quote(url) + "}") + "}");
            Logger.info("string param", post);
            netRequest.setPostData(post);
            netRequest.setListener(new JsonHttpService.ResponseListener() {
                @Override
                public void onSuccess(JSONObject object) {
                    UpdateWebPageStateService.this.handleResponse(url, object);
                }

                @Override
                public void onError() {
                    UpdateWebPageStateService.this.requeueUrl(url);
                }

                @Override
                public void onStart() {
                    Log.i(TAG, "net request thread on start");
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onTimeout() {
                    UpdateWebPageStateService.this.requeueUrl(url);
                }
            });
            netRequest.start();
            Log.i(TAG, "net request thread join");
            // The worker does not pick another URL until this request ends; the listener callbacks
            // clear requestPending.
            netRequest.waitForCompletion();
            Log.i(TAG, "net request thread going on");
        }
    }

    /**
     * Maps isphish 0 to state 1, 1 to state 2, and -1 or any other value to state 3. A header
     * state other than 1 requeues the URL. Any JSON error leaves the URL where it is and clears
     * requestPending, so it is retried on the next wake.
     */
    private void handleResponse(String url, JSONObject response) {
        int urlState = 1;
        try {
            JSONObject header = response.getJSONObject("header");
            if (header == null || header.getInt("state") != 1) {
                requeueUrl(url);
                return;
            }

            // "data" arrives as a string holding JSON, so it is parsed a second time.
            JSONObject data = new JSONObject(response.getString("data"));
            switch (data.getInt("isphish")) {
                case 0:
                    urlState = 1;
                    break;
                case 1:
                    urlState = 2;
                    break;
                case -1:
                default:
                    urlState = 3;
                    break;
            }
            // Re-reads the record; if it no longer exists, the URL is dropped instead of retried.
            currentResult = resultStore.getHistoryByText(url);
            if (currentResult == null) {
                uncheckedUrls.remove(url);
                requestPending = false;
                return;
            }
            currentResult.setUrlState(urlState);
            currentResult.setRate(data.getInt("rate"));
            currentResult.setTrustworthiness(data.getInt("trustworthiness"));
            currentResult.setChildRate(data.getInt("childrate"));
            currentResult.setCompany(data.getString("company"));
            currentResult.setTitle(data.getString("title"));
            String similarUrls = data.getString("similar");
            // States other than 1 that lack similar URLs go to the fetch task, and its callback
            // saves the record once they arrive.
            if (urlState != 1 && (similarUrls == null || similarUrls.equals(""))) {
                if (checkTask != null) {
                    checkTask.cancel(true);
                    checkTask = null;
                }
                checkTask = createCheckTask();
                checkTask.setUrl(url);
                checkTask.execute();
            } else {
                currentResult.setSimilarUrls(similarUrls);
                // showResult runs only if the store reports a successful update; requestPending is
                // cleared either way.
                if (resultStore.updateHistory(currentResult)) {
                    showResult(currentResult);
                }
                requestPending = false;
                uncheckedUrls.remove(currentResult.getText());
            }

        } catch (Exception e) {
            e.printStackTrace();
            requestPending = false;
        }
    }

    private void requeueUrl(String url) {
        Log.i(TAG, "net request failed");
        uncheckedUrls.remove(url);
        // Remove then append moves the URL to the tail, and adds it if it was absent. Example: [a,
        // b, c] with a gives [b, c, a].
        uncheckedUrls.add(uncheckedUrls.size(), url);
        requestPending = false;
    }

    /**
     * In the foreground it only shows a toast. In the background it posts notification id 1, which
     * opens ResultActivity with the record's details.
     */
    private void showResult(HistoryRecord history) {
        String contentString = history.getText();
        uncheckedUrls.remove(contentString);

        if (!isAppInBackground(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.notification_title), Toast.LENGTH_SHORT).show();
            resultCount = 0;
        } else {
            resultCount++;
            Intent intent = new Intent();
            String ticker = getResources().getString(R.string.notification_title);
            resultTitle = getResources().getString(R.string.notification_title);
            resultUrl = contentString;
            intent.setClass(this, ResultActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("content", contentString);
            intent.putExtra("timestamp", history.getTimestamp());
            intent.putExtra("format", history.getFormat());
            intent.putExtra("urlstate", history.getUrlState());
            intent.putExtra("isnewscan", false);
            intent.putExtra("isFromNotification", true);
            // FLAG_UPDATE_CURRENT with request code 1 replaces the extras, so the notification
            // opens the latest result.
            PendingIntent action = PendingIntent.getActivity(
                    getApplicationContext(),
                    1,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notificationHelper.postNotificationWithTicker(1, resultTitle, resultUrl, ticker, action);
        }
    }

    /**
     * Callbacks act on the currentResult field as it is when they run. A null, empty or "null"
     * result requeues without saving; failure or cancel saves the record with similar URLs cleared
     * and then requeues it.
     */
    private ResultFetchTask createCheckTask() {
        return new ResultFetchTask(this, new ResultFetchTask.ResultCallback() {
            @Override
            public void onStart() {
                Log.i("service async task", "url : " + checkTask.getUrl());
            }

            @Override
            public void onSuccess(String s) {
                Log.i("service async task", "succeed : the result is 【" + s + "】");
                if (s == null || s.equals("") || s.equals("null")) {
                    requeueUrl(checkTask.getUrl());
                    return;
                }
                currentResult.setSimilarUrls(s);
                if (resultStore.updateHistory(currentResult)) {
                    showResult(currentResult);
                }
                requestPending = false;
                uncheckedUrls.remove(currentResult.getText());
            }

            @Override
            public void onFailure() {
                currentResult.setSimilarUrls(null);
                resultStore.updateHistory(currentResult);
                requestPending = false;
                requeueUrl(currentResult.getText());
            }

            @Override
            public void onCancel() {
                currentResult.setSimilarUrls(null);
                resultStore.updateHistory(currentResult);
                requestPending = false;
                requeueUrl(currentResult.getText());
            }
        });
    }

    /**
     * Finds this app's process by package name; any importance other than FOREGROUND counts as
     * background, and returns false if the process is not listed.
     */
    private static boolean isAppInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo ps : list) {
            if (ps.processName.equals(context.getPackageName())) {
                Log.i(TAG, "list - this" + ps.processName + " - " + context.getPackageName());
                return (ps.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
            }
        }
        return false;
    }
}
