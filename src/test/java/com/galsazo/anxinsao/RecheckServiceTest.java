/*
 * Checks the service that re-checks addresses whose first check failed. queuedWhileUnreachable
 * makes the check fail by pointing the HTTP proxy port at 1, then returns the service start that
 * the result page queued. The tests build the service from those intents. The worker waits between
 * rounds, so recheck reaches the Runnable behind its thread by reflection and wakes it until the
 * history row holds the expected state. Covered are the queue kept in preferences across a
 * restart, two starts in one service, and a notification or a toast depending on the app's
 * importance.
 */
package com.galsazo.anxinsao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.galsazo.anxinsao.base.PreferencesHelper;
import com.galsazo.anxinsao.history.HistoryDao;
import com.galsazo.anxinsao.service.UpdateWebPageStateService;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class RecheckServiceTest extends AppTest {

    /** Types the address while the stand-in can't be reached; returns the re-check request it queued. */
    static Intent queuedWhileUnreachable(String url) {
        String port = System.getProperty("http.proxyPort");
        // Connections through port 1 fail, so the check ends in the server-error toast. The old
        // value is put back in finally even when the wait fails.
        System.setProperty("http.proxyPort", "1");
        try {
            Activity result = ResultTest.typeOnHomePage(url);
            waitFor("server error", () -> result.getString(R.string.serverError).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // The result page started the service for the failed address, and that start intent is
        // handed back to build the service from.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void queuedAddressesAreKeptAndCheckedAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String unknown = "http://weather.example/";
        String phishing = "http://www.exampIebank.com/?next=pay&id=7";

        ServiceController<UpdateWebPageStateService> first = Robolectric.buildService(UpdateWebPageStateService.class,
                queuedWhileUnreachable(unknown)).create().startCommand(0, 1);
        // Destroying the service before any re-check leaves the address saved under uncheckedUrls,
        // so it outlasts the service.
        first.destroy();
        assertEquals(unknown, new PreferencesHelper(app).getString("uncheckedUrls", ""));

        UpdateWebPageStateService service = Robolectric.buildService(UpdateWebPageStateService.class,
                queuedWhileUnreachable(phishing)).create().startCommand(0, 2).get();
        // Before the re-check the address is stored with urlState 3. recheck waits for 2, after
        // which the known host it imitates is stored as its similar URL.
        assertEquals(3, new HistoryDao(app).getHistoryByText(phishing).getUrlState());
        recheck(service, phishing, 2);
        assertEquals("http://www.examplebank.com", new HistoryDao(app).getHistoryByText(phishing).getSimilarUrls());
        assertEquals(app.getString(R.string.notification_title), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondStartKeepsCheckingSafeIsStoredVerdictNotifiesInBackground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String safe = "http://www.shoppingmall.example/deals";
        String phishing = "http://www.exampIebank.com/";
        Intent first = queuedWhileUnreachable(safe), second = queuedWhileUnreachable(phishing);
        // the person left the app: only its service runs
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        // Lists the app's process at service importance. With that, the verdict for the first
        // address is posted as notification 1, whose intent carries the address, and no verdict
        // toast is shown.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        ServiceController<UpdateWebPageStateService> controller = Robolectric.buildService(UpdateWebPageStateService.class,
                first).create().startCommand(0, 1).withIntent(second).startCommand(0, 2);
        // The second startCommand must not stop the service, so both queued addresses are handled
        // by the same running service.
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        recheck(controller.get(), safe, 1);
        assertEquals("好购商城", new HistoryDao(app).getHistoryByText(safe).getTitle());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(safe, shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent().getStringExtra("content"));
        // The latest toast is still the server error from queuing, which shows that no verdict
        // toast appeared.
        assertEquals(app.getString(R.string.serverError), ShadowToast.getTextOfLatestToast());

        // With the process at foreground importance, the next verdict is shown as a toast with the
        // notification title instead.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        recheck(controller.get(), phishing, 2);
        assertEquals(app.getString(R.string.notification_title), ShadowToast.getTextOfLatestToast());
        controller.destroy();
        // After both addresses are checked, destroying the service leaves the uncheckedUrls queue
        // empty.
        assertEquals("", new PreferencesHelper(app).getString("uncheckedUrls", ""));
    }

    /** The service checks once a minute: wakes its wait instead of sleeping through it, until the row has the verdict. */
    private static void recheck(UpdateWebPageStateService service, String url, int urlState) throws Exception {
        Object worker = workerOf(service);
        waitFor("re-checked row", () -> {
            // notifyAll needs the worker's monitor to be held. Each poll wakes the wait, so the
            // test does not sit out the one-minute interval.
            synchronized (worker) {
                worker.notifyAll();
            }
            return new HistoryDao(service).getHistoryByText(url).getUrlState() == urlState;
        });
    }

    private static Object workerOf(UpdateWebPageStateService service) throws Exception {
        // Reads the private workerThread field, then Thread's private target, which is the
        // Runnable the thread was built with and the object whose monitor is notified.
        Field thread = UpdateWebPageStateService.class.getDeclaredField("workerThread");
        thread.setAccessible(true);
        Field target = Thread.class.getDeclaredField("target");
        target.setAccessible(true);
        return target.get(thread.get(service));
    }
}
