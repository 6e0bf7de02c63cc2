/*
 * Drives the home page's two ways of entering content without the camera: loading a picture
 * through the picker and typing text. A content provider registered under the "media" authority
 * answers the picker's query with whatever path pickPicture stored just before it clicked. This
 * means picture, pickPicture and Gallery share that static path and must run in that order. Each
 * test then follows the started activities and checks the history row's state, the scan counter
 * and the toasts.
 */
package com.galsazo.anxinsao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.galsazo.anxinsao.activity.ResultActivity;
import com.galsazo.anxinsao.base.PreferencesHelper;
import com.galsazo.anxinsao.history.HistoryDao;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {

    /** Stands in for the gallery: answers the picker's query with the picture's path. */
    public static class Gallery extends ContentProvider {
        /**
         * Written by pickPicture before each pick and read by query. It is static, so it is shared
         * by whatever instance the framework creates.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // One column and one row: any query gets the DATA column holding the current path. A
            // null path yields a row whose value is null.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A picture of the text as a QR code, or a blank picture for null. */
    static Bitmap picture(String text) throws Exception {
        // A 240 by 240 white canvas. The matrix is asked for the same 240 by 240 size, so each set
        // (x, y) module maps to exactly one pixel painted black.
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (text != null) {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            for (int y = 0; y < 240; y++) {
                for (int x = 0; x < 240; x++) {
                    if (matrix.get(x, y)) {
                        bitmap.setPixel(x, y, Color.BLACK);
                    }
                }
            }
        }
        return bitmap;
    }

    static Activity pickPicture(Activity main, String text) throws Exception {
        File file = new File(main.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect and the black and white modules
            // stay exact for the app to decode.
            picture(text).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.path = file.getPath();
        // Assumes the read permission is already granted, so the click goes straight to the
        // picker. Its pick intent is answered with RESULT_OK and a media Uri that Gallery resolves
        // to the file written above.
        main.findViewById(R.id.fragment_main_welcome_load_image).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        return main;
    }

    @Test
    public void pictureWithACodeOpensItsResultAndCounts() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "media");
        Activity main = openApp();
        main.findViewById(R.id.fragment_main_welcome_load_image).performClick();
        // The first click only asks for storage access with request code 18. The picker opens once
        // the grant is reported back under the same code.
        assertEquals(18, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(18, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        pickPicture(main, "text in a picture");
        Activity result = next(main);
        assertTrue(result instanceof ResultActivity);
        assertEquals("text in a picture", ResultTest.text(result, R.id.result_url));
        // A decoded picture leaves the newest history row with urlState 6 and raises scan_times to
        // 1. A freshly opened home page then shows that count.
        assertEquals(6, new HistoryDao(main).getAllSimpleHistory().get(0).getUrlState());
        assertEquals(1, new PreferencesHelper(main).getInt("scan_times", 0));
        assertEquals("您已累计扫码 1 次", ResultTest.text(openApp(), R.id.fragment_main_welcome_total_times));

        // A blank picture holds no code: a toast says so, no ResultActivity is started and the
        // counter stays at 1.
        pickPicture(main, null);
        assertEquals(main.getString(R.string.cannot_find_qr_code), ShadowToast.getTextOfLatestToast());
        // Drains every started activity. Intents without a component pass, since only
        // ResultActivity must be absent.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertTrue(started.getComponent() == null || !started.getComponent().getClassName().equals(ResultActivity.class.getName()));
        }
        assertEquals(1, new PreferencesHelper(main).getInt("scan_times", 0));

        // Resetting first lets the null check prove that a cancelled pick shows no toast at all,
        // rather than merely no new one.
        ShadowToast.reset();
        main.findViewById(R.id.fragment_main_welcome_load_image).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void typedEntryIsHandledAsAScan() {
        // Surrounding spaces are trimmed before the content is passed on. A typed address carries
        // urlState 3 both in the intent and in its history row.
        Activity result = ResultTest.typeOnHomePage("  www.weather.example  ");
        assertEquals("www.weather.example", result.getIntent().getStringExtra("content"));
        assertEquals(3, result.getIntent().getIntExtra("urlstate", 0));
        assertEquals(3, new HistoryDao(result).getAllSimpleHistory().get(0).getUrlState());

        Activity main = openApp();
        main.findViewById(R.id.relative_layout_edit_url).performClick();
        Activity input = next(main);
        ((EditText) input.findViewById(R.id.input_url_text)).setText("   ");
        // Text of only spaces counts as empty: the input page toasts and starts nothing.
        input.findViewById(R.id.input_url_confirm).performClick();
        assertEquals(input.getString(R.string.input_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(input).getNextStartedActivity());
    }
}
