/*
 * Exercises the result page reached by typing on the home page. It covers verdicts from the
 * checking service and the local whitelist, similar-site lookup, plain text, menu actions, back,
 * refresh and failed checks. typeOnHomePage opens the app, fills and confirms the input screen and
 * returns the page it starts, so each call adds a history row. Many results arrive later, so
 * assertions first wait for the shown text. assertQueued consumes the next started service and
 * checks that it is the re-check service carrying the given address.
 */
package com.galsazo.anxinsao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galsazo.anxinsao.activity.ResultActivity;
import com.galsazo.anxinsao.activity.WebViewActivity;
import com.galsazo.anxinsao.base.AppConstants;
import com.galsazo.anxinsao.base.PreferencesHelper;
import com.galsazo.anxinsao.history.HistoryDao;
import com.galsazo.anxinsao.history.WhiteListDb;
import com.galsazo.anxinsao.model.HistoryRecord;
import com.galsazo.anxinsao.service.UpdateWebPageStateService;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ResultTest extends AppTest {

    /** Types the text on the home page's input screen and confirms it; returns the result page. */
    static Activity typeOnHomePage(String text) {
        Activity main = openApp();
        main.findViewById(R.id.relative_layout_edit_url).performClick();
        Activity input = next(main);
        ((EditText) input.findViewById(R.id.input_url_text)).setText(text);
        input.findViewById(R.id.input_url_confirm).performClick();
        return next(input);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void knownSiteIsSafeAndImitationIsPhishing() {
        // A query string with &, = and + still matches the known host, which shows its title and a
        // web score of 90.
        Activity result = typeOnHomePage("http://www.examplebank.com/login?from=app&lang=zh+cn");
        assertTrue(result instanceof ResultActivity);
        waitFor("safe verdict", () -> text(result, R.id.result).equals(result.getString(R.string.resultTextSafe)));
        assertEquals("示例银行", text(result, R.id.result_title_text));
        assertEquals("90", text(result, R.id.result_web_score));

        // This host differs from the known one by one character. The dangerous verdict lists the
        // known site as the first similar URL.
        Activity phish = typeOnHomePage("http://www.examp1ebank.com/login");
        waitFor("phishing verdict", () -> text(phish, R.id.result).equals(phish.getString(R.string.resultTextDangerous)));
        LinearLayout similar = phish.findViewById(R.id.result_similar_urls);
        assertEquals(View.VISIBLE, phish.findViewById(R.id.result_similar_urls_whole).getVisibility());
        assertEquals("http://www.examplebank.com", ((TextView) similar.getChildAt(0)).getText().toString());
    }

    @Test
    public void whitelistedHostShowsItsDataAndImitationByNameFetchesSimilarSites() {
        Application app = RuntimeEnvironment.getApplication();
        WhiteListDb.isUrlWhitelisted(app, ""); // makes whiteLists.db from its asset
        // Flag 0 opens the copied database read-write so a host can be added.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(AppConstants.DATABASE_NAME_WHITELIST).getPath(), null, 0);
        db.execSQL("INSERT INTO whitelist VALUES ('intranet.example')"); // a host the service does not know
        db.close();
        Activity listed = typeOnHomePage("http://intranet.example/");
        // A host found only in the local whitelist still gets the safe verdict.
        waitFor("whitelisted verdict", () -> text(listed, R.id.result).equals(listed.getString(R.string.resultTextSafe)));

        Activity safe = typeOnHomePage("https://paysafe.example/pay?amount=5&to=shop");
        // The title for this host arrives later, so the test waits on it. By then the safe verdict
        // and confidence 96 are already set.
        waitFor("whitelist data", () -> text(safe, R.id.result_title_text).equals("安付支付"));
        assertEquals(safe.getString(R.string.resultTextSafe), text(safe, R.id.result));
        assertEquals("96", text(safe, R.id.result_confidence_score));

        Activity phish = typeOnHomePage("http://secure-examplebank.example/");
        LinearLayout similar = phish.findViewById(R.id.result_similar_urls);
        // The similar site comes from a separate lookup, so the wait is for exactly one child with
        // the expected address.
        waitFor("similar sites from Result.aspx", () -> similar.getChildCount() == 1
                && ((TextView) similar.getChildAt(0)).getText().toString().equals("http://www.examplebank.com"));
        assertEquals(phish.getString(R.string.resultTextDangerous), text(phish, R.id.result));
        HistoryRecord stored = new HistoryDao(phish).getHistoryByText("http://secure-examplebank.example/");
        assertEquals(2, stored.getUrlState());
        // Stored with urlState 2, with similar URLs joined by "||". A single entry still has the
        // trailing separator.
        assertEquals("http://www.examplebank.com||", stored.getSimilarUrls());

        // Clicking a similar site opens it in the in-app web view, which loads that address.
        similar.getChildAt(0).performClick();
        Activity web = next(phish);
        assertTrue(web instanceof WebViewActivity);
        assertEquals("http://www.examplebank.com", shadowOf(((WebView) web.findViewById(R.id.web_view))).getLastLoadedUrl());
    }

    @Test
    public void plainTextShowsAsTextAndPageActionsWork() {
        // an older row of the same text that a check once took for a site
        new HistoryDao(RuntimeEnvironment.getApplication()).saveHistory(
                new HistoryRecord(null, "安心扫 hello", null, null, 1, null, null, 0, 0, 0, 7L, 2, "QR_CODE"));
        Activity result = typeOnHomePage("安心扫 hello");
        // Typing the same text again changes the older row, found by timestamp 7, from urlState 1
        // to 6.
        assertEquals(6, new HistoryDao(result).getHistoryByTimestamp(7L).getUrlState());
        assertEquals(result.getString(R.string.text), text(result, R.id.result_title_text));
        assertEquals("安心扫 hello", text(result, R.id.result_url));
        // For text, the title shows the text label and the main info block is hidden.
        assertEquals(View.GONE, result.findViewById(R.id.result_main_info).getVisibility());

        shadowOf(result).clickMenuItem(R.id.action_browser);
        Activity web = next(result);
        // For text, the browser action puts the text itself into the web page's text view.
        assertEquals("安心扫 hello", text(web, R.id.web_view_text));

        shadowOf(result).clickMenuItem(R.id.action_share);
        // Nothing handles the share intent here, so the page toasts instead.
        assertEquals("没有安装分享客户端", ShadowToast.getTextOfLatestToast());
        shadowOf(result).clickMenuItem(R.id.action_report);
        assertEquals(result.getString(R.string.comingSoon), ShadowToast.getTextOfLatestToast());
    }

    /** Stored scores come back as first given; back queues only what is still unchecked, refreshed or not; refresh looks up similar sites anew. */
    @Test
    public void storedScoresBackAndRefreshFollowTheirRules() {
        Application app = RuntimeEnvironment.getApplication();
        Activity first = typeOnHomePage("http://www.examplebank.com/");
        waitFor("safe verdict", () -> text(first, R.id.result).equals(first.getString(R.string.resultTextSafe)));
        // The first check, a second typing of the same address, and the stored row opened from
        // history all show the same three scores.
        assertScores(first);
        assertScores(typeOnHomePage("http://www.examplebank.com/"));
        Activity main = openApp();
        main.findViewById(R.id.main_tab_history).performClick();
        // Opens the history entry at position 1 and follows the page it starts.
        shadowOf((ListView) main.findViewById(R.id.list_main_history)).performItemClick(1);
        Activity stored = next(main);
        assertScores(stored);

        // Clears earlier starts so that each later null check sees only what back started.
        shadowOf(app).clearStartedServices();
        back(stored);
        back(typeOnHomePage("我的paysafe账户"));
        // Backing out of a checked address or of plain text starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        Activity unknown = typeOnHomePage("http://weather.example/");
        waitFor("unknown verdict", () -> text(unknown, R.id.result).equals(unknown.getString(R.string.resultTextUnknown)));
        back(unknown);
        // An unknown verdict is queued for re-check when the page is left by back, and only once.
        assertQueued("http://weather.example/");
        assertNull(shadowOf(app).getNextStartedService());
        Activity refreshed = typeOnHomePage("http://quietlake.example/");
        waitFor("unknown verdict", () -> text(refreshed, R.id.result).equals(refreshed.getString(R.string.resultTextUnknown)));
        ((TextView) refreshed.findViewById(R.id.result)).setText("");
        shadowOf(refreshed).clickMenuItem(R.id.action_refresh);
        waitFor("unknown verdict refreshed", () -> text(refreshed, R.id.result).equals(refreshed.getString(R.string.resultTextUnknown)));
        back(refreshed);
        assertQueued("http://quietlake.example/");
        assertNull(shadowOf(app).getNextStartedService());

        String url = "http://mailcenter-verify.example/";
        Activity phish = typeOnHomePage(url);
        LinearLayout similar = phish.findViewById(R.id.result_similar_urls);
        BooleanSupplier shown = () -> similar.getChildCount() == 1
                && ((TextView) similar.getChildAt(0)).getText().toString().equals("http://www.mailcenter.example");
        waitFor("similar sites from Result.aspx", shown);
        // Emptying the list proves that refresh asks for similar sites again. The stored row still
        // holds a single entry afterwards.
        similar.removeAllViews();
        shadowOf(phish).clickMenuItem(R.id.action_refresh);
        waitFor("similar sites asked again", shown);
        assertEquals("http://www.mailcenter.example||", new HistoryDao(app).getHistoryByText(url).getSimilarUrls());
    }

    static void assertScores(Activity result) {
        // Joined into one string so that a mismatch shows all three scores at once.
        assertEquals("90 95 80", text(result, R.id.result_web_score) + " " + text(result, R.id.result_confidence_score)
                + " " + text(result, R.id.result_minor_score));
    }

    static void back(Activity result) {
        // Sends the back key, then idles the main looper so that work posted while finishing, such
        // as a service start, has run before assertions.
        result.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(result.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Server error, timeout and no network: each shows its toast and queues the address for the re-check service. */
    @Test
    public void failedChecksToastAndQueueTheAddress() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // The socket is bound but never answered, so a request through it waits until the timeout.
        // Closing it ends that case.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", "1");
            Activity refused = typeOnHomePage("http://www.shoppingmall.example/");
            waitFor("server error toast", () -> refused.getString(R.string.serverError).equals(ShadowToast.getTextOfLatestToast()));
            assertQueued("http://www.shoppingmall.example/");

            // A 300 ms timeout keeps the timeout case short.
            new PreferencesHelper(refused).putInt("net_time_out", 300);
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            Activity timeout = typeOnHomePage("http://www.videohub.example/");
            waitFor("timeout toast", () -> timeout.getString(R.string.connection_timeout_error).equals(ShadowToast.getTextOfLatestToast()));
            assertQueued("http://www.videohub.example/");
        } finally {
            System.setProperty("http.proxyPort", port);
        }

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the page toasts and shows the unknown score at once, without a
        // wait, and still queues the address.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity offline = typeOnHomePage("http://www.mailcenter.example/");
        assertEquals(offline.getString(R.string.connectionError), ShadowToast.getTextOfLatestToast());
        assertEquals(offline.getString(R.string.unknown), text(offline, R.id.result_web_score));
        assertQueued("http://www.mailcenter.example/");
    }

    static void assertQueued(String url) {
        // Consumes the next started service, so consecutive calls check consecutive starts.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateWebPageStateService.class.getName(), service.getComponent().getClassName());
        assertEquals(url, service.getStringExtra("url"));
    }
}
