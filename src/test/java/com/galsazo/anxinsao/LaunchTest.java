/*
 * Checks what the launcher opens: by default the main screen, whose three-page pager follows its
 * tabs, and the scanner when startAtScan is set. saveScreen renders the shown window into a PNG
 * for inspection.
 */
package com.galsazo.anxinsao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galsazo.anxinsao.activity.CaptureActivity;
import com.galsazo.anxinsao.activity.MainActivity;
import com.galsazo.anxinsao.base.PreferencesHelper;
import com.galsazo.anxinsao.fragment.HistoryFragment;
import com.galsazo.anxinsao.fragment.SettingFragment;
import com.galsazo.anxinsao.fragment.WelcomeFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends AppTest {

    /** The README's start command: opens the app, prints the screen shown and saves it as a PNG. */
    @Test
    public void launcherOpensMainScreenWithThreePages() throws IOException {
        Activity activity = openApp();
        System.out.println("Showing: " + activity.getClass().getName());
        saveScreen(activity, new File("target/screen.png"));

        assertTrue(activity instanceof MainActivity);
        ViewPager pager = activity.findViewById(R.id.main_view_pager);
        // Three pages, reached by the home, history and setting tabs at positions 0, 1 and 2.
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(((MainActivity) activity).getSupportFragmentManager().getFragments().get(0) instanceof WelcomeFragment);
        assertTrue(activity.findViewById(R.id.scan_button).isShown());

        activity.findViewById(R.id.main_tab_history).performClick();
        assertEquals(1, pager.getCurrentItem());
        // The history page shows either its list or its empty layout, depending on whether rows
        // exist, so either one passes.
        assertTrue(activity.findViewById(R.id.list_main_history).isShown()
                || activity.findViewById(R.id.fragment_null_list_layout).isShown());
        activity.findViewById(R.id.main_tab_setting).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.setting_check_update).isShown());
        activity.findViewById(R.id.main_tab_home).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void startAtScanOpensTheScanner() {
        // Stored before openApp so that the launch reads it and opens on the capture screen.
        new PreferencesHelper(RuntimeEnvironment.getApplication()).putBoolean("startAtScan", true);
        Activity capture = openApp();
        assertTrue(capture instanceof CaptureActivity);
        // The capture screen's home button finishes it and starts the main screen.
        capture.findViewById(R.id.capture_home).performClick();
        assertTrue(capture.isFinishing());
        assertTrue(next(capture) instanceof MainActivity);
    }

    static void saveScreen(Activity activity, File file) throws IOException {
        // Runs pending main-looper work so layout is done before the view is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // A view that is not laid out can report 0 width or height, which createBitmap rejects, so
        // each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/ when missing so that the stream can open.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
