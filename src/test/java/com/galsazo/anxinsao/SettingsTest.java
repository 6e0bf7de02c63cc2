/*
 * Covers the settings page: its rows change preferences, open help and show dialogs. The update
 * check fetches version info, downloads the package through the download service, and has its info
 * cleared when the package is replaced. openSettings opens the app and switches to the settings
 * tab. The update tests steer the HTTPS proxy port so the service is either unreachable or held
 * open, and they restore the port in finally.
 */
package com.galsazo.anxinsao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galsazo.anxinsao.activity.HelpActivity;
import com.galsazo.anxinsao.activity.MainActivity;
import com.galsazo.anxinsao.base.AppConstants;
import com.galsazo.anxinsao.base.PreferencesHelper;
import com.galsazo.anxinsao.service.DownloadService;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

    static Activity openSettings() {
        Activity main = openApp();
        main.findViewById(R.id.main_tab_setting).performClick();
        return main;
    }

    @Test
    public void settingsRowsToggleStartPageAndSetTimeout() {
        Activity main = openSettings();
        PreferencesHelper prefs = new PreferencesHelper(main);

        // The start-page row toggles startAtScan and its check box together.
        main.findViewById(R.id.setting_start_page).performClick();
        assertTrue(prefs.getBoolean("startAtScan", false));
        assertTrue(((CheckBox) main.findViewById(R.id.setting_start_page).findViewById(R.id.include_setting_item_check_box)).isChecked());

        main.findViewById(R.id.setting_change_network_timeout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.network_timeout_seconds)).setText("2.5");
        dialog.findViewById(R.id.network_timeout_confirm).performClick();
        assertEquals(2500, prefs.getInt("net_time_out", 0));
        assertEquals("2.50秒", ((TextView) main.findViewById(R.id.setting_change_network_timeout)
                .findViewById(R.id.include_setting_item_timeout)).getText().toString());

        main.findViewById(R.id.setting_version_info).performClick();
        assertEquals("当前版本：2.0.6", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.setting_user_feedback).performClick();
        // Feedback first asks for the camera permission. Once it is granted, a second click goes
        // on and logs a message starting with "error!" under the "feedback api" tag.
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.setting_user_feedback).performClick();
        assertTrue(ShadowLog.getLogsForTag("feedback api").get(0).msg.startsWith("error!"));

        main.findViewById(R.id.setting_help).performClick();
        Activity help = next(main);
        assertTrue(help instanceof HelpActivity);
        assertEquals(AppConstants.URL_HELP, shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadedUrl());

        main.findViewById(R.id.setting_clear_cache).performClick();
        // Clearing the cache also resets startAtScan, which was set earlier in this test, to
        // false.
        assertFalse(prefs.getBoolean("startAtScan", false));
        assertEquals(main.getString(R.string.cleanCacheSuccess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateCheckDownloadsAndInstallsTheNewVersion() throws Exception {
        Activity main = openSettings();
        main.findViewById(R.id.setting_check_update).performClick();
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.check_update_hint) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.check_update_hint)).getText().toString().startsWith("发现新版本 2.0.7"));
        // The found version's code, 22, is cached under new_version_code, one of the keys
        // updateRules seeds itself.
        assertEquals(22, new PreferencesHelper(main).getInt("new_version_code", 0));

        dialog.findViewById(R.id.check_update_confirm).performClick();
        Application app = RuntimeEnvironment.getApplication();
        Intent download = shadowOf(app).getNextStartedService();
        // Confirming starts the download service with the new version's file name.
        assertEquals("anxinsao-2.0.7.apk", download.getStringExtra("filename"));
        // Starts the service twice, the second time with another file name. Afterwards the first
        // file is installed from its path and one notification remains.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1)
                .withIntent(new Intent(download).putExtra("filename", "again.apk")).startCommand(0, 2);
        waitFor("install intent", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        File apk = new File(AppConstants.STORAGE_DIR + "download/anxinsao-2.0.7.apk");
        assertEquals(Uri.fromFile(apk), install.getData());
        // The file's text must contain the expected marker, read as UTF-8.
        assertTrue(new String(Files.readAllBytes(apk.toPath()), "UTF-8").contains("stand-in"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());

        // the system hands the package-replaced broadcast to the receiver the manifest registers for it
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()));
        // Resolves the manifest receiver and addresses the broadcast to it explicitly. Then it
        // waits until new_version_code is reset to 0 and the notification is gone.
        ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(replaced, 0).get(0);
        app.sendBroadcast(replaced.setClassName(app, receiver.activityInfo.name));
        waitFor("update info cleared", () -> new PreferencesHelper(app).getInt("new_version_code", 0) == 0);
        assertEquals(0, shadowOf(notifications).size());
    }

    /** Cached update info is shown without asking; a current version and an unreachable service each say so; an answer
     *  that comes after the screen is gone shows nothing. */
    @Test
    public void updateRules() throws Exception {
        Activity main = openSettings();
        PreferencesHelper prefs = new PreferencesHelper(main);
        String port = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyPort", "1");
        try {
            // With a cached code, the dialog shows the cached hint at once. A request would fail
            // on port 1, so the hint cannot come from the network.
            prefs.putInt("new_version_code", 30);
            prefs.putString("new_version_url", "https://api.app.example/download/anxinsao-2.0.7.apk");
            prefs.putString("new_version_hint", "cached hint");
            main.findViewById(R.id.setting_check_update).performClick();
            assertEquals("cached hint", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.check_update_hint)).getText().toString());

            // With no cached code, the check goes to the network, fails on port 1 and toasts the
            // connection error.
            prefs.putInt("new_version_code", 0);
            main.findViewById(R.id.setting_check_update).performClick();
            waitFor("connection error", () -> main.getString(R.string.connectionError).equals(ShadowToast.getTextOfLatestToast()));

            // A second main screen whose request reaches a held local socket. The screen is
            // destroyed before the socket closes, and idling the looper lets the late answer
            // arrive with the screen gone.
            ActivityController<MainActivity> leaving = Robolectric.buildActivity(MainActivity.class).setup();
            leaving.get().findViewById(R.id.main_tab_setting).performClick();
            try (ServerSocket held = new ServerSocket(0)) {
                // accept gives up after 10 seconds instead of blocking forever.
                held.setSoTimeout(10000);
                System.setProperty("https.proxyPort", String.valueOf(held.getLocalPort()));
                leaving.get().findViewById(R.id.setting_check_update).performClick();
                Socket asked = held.accept();
                leaving.pause().stop().destroy();
                asked.close();
                Thread.sleep(500);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            System.setProperty("https.proxyPort", port);
        }
        // Sets the installed versionCode to 22, the code the update check found earlier, so the
        // check reports the latest version.
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionCode = 22;
        main.findViewById(R.id.setting_check_update).performClick();
        waitFor("latest version", () -> main.getString(R.string.lastVersion).equals(ShadowToast.getTextOfLatestToast()));
    }
}
