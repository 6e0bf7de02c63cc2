package com.galsazo.anxinsao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.galsazo.anxinsao.base.PreferencesHelper;
import com.galsazo.anxinsao.history.HistoryDao;
import com.galsazo.anxinsao.service.UpdateWebPageStateService;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class RecheckServiceTest extends AppTest {

    /** Types the address while the stand-in can't be reached; returns the re-check request it queued. */
    static Intent queuedWhileUnreachable(String url) {
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            Activity result = ResultTest.typeOnHomePage(url);
            waitFor("server error", () -> result.getString(R.string.serverError).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void queuedAddressesAreKeptAndCheckedAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String unknown = "http://weather.example/";
        String phishing = "http://www.exampIebank.com/";

        ServiceController<UpdateWebPageStateService> first = Robolectric.buildService(UpdateWebPageStateService.class,
                queuedWhileUnreachable(unknown)).create().startCommand(0, 1);
        first.destroy();
        assertEquals(unknown, new PreferencesHelper(app).getString("uncheckedUrls", ""));

        UpdateWebPageStateService service = Robolectric.buildService(UpdateWebPageStateService.class,
                queuedWhileUnreachable(phishing)).create().startCommand(0, 2).get();
        assertEquals(3, new HistoryDao(app).getHistoryByText(phishing).getRiskLevel());
        Object worker = workerOf(service);
        // the service checks once a minute: wake its wait instead of sleeping through it
        waitFor("re-checked row", () -> {
            synchronized (worker) {
                worker.notifyAll();
            }
            return new HistoryDao(app).getHistoryByText(phishing).getRiskLevel() == 2;
        });
        assertEquals("http://www.examplebank.com", new HistoryDao(app).getHistoryByText(phishing).getSimilarUrls());
        assertEquals(app.getString(R.string.notification_title), ShadowToast.getTextOfLatestToast());
    }

    private static Object workerOf(UpdateWebPageStateService service) throws Exception {
        Field thread = UpdateWebPageStateService.class.getDeclaredField("workerThread");
        thread.setAccessible(true);
        Field target = Thread.class.getDeclaredField("target");
        target.setAccessible(true);
        return target.get(thread.get(service));
    }
}
