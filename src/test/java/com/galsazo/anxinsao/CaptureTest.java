package com.galsazo.anxinsao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galsazo.anxinsao.activity.CaptureActivity;
import com.galsazo.anxinsao.activity.ResultActivity;
import com.galsazo.anxinsao.base.PreferencesHelper;
import com.galsazo.anxinsao.history.HistoryDao;
import com.galsazo.anxinsao.zxing.PreviewFrame;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public class CaptureTest extends AppTest {

    static byte[] jpeg(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HomeTest.picture(text).compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    static long frameRequests() {
        return ShadowLog.getLogsForTag("CameraManager").stream().filter(l -> l.msg.startsWith("preview request == null")).count();
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void cameraFrameWithACodeOpensItsResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // the device: one camera taking 640x480 pictures
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder
                .newBuilder().addOutputSize(0x21 /* HAL blob: JPEG */, new Size(640, 480)).addOutputSize(new Size(640, 480)).build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);

        Activity main = openApp();
        main.findViewById(R.id.scan_button).performClick();
        Activity capture = next(main);
        assertTrue(capture instanceof CaptureActivity);

        // the preview's surface appears; the fake holder has no Surface, so a device surface stands in
        SurfaceHolder fake = shadowOf((SurfaceView) capture.findViewById(R.id.capture_preview)).getFakeSurfaceHolder();
        ImageReader display = ImageReader.newInstance(640, 480, ImageFormat.JPEG, 1);
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("getSurface")
                        ? display.getSurface() : method.invoke(fake, args));
        Field holderField = CaptureActivity.class.getDeclaredField("surfaceHolder");
        holderField.setAccessible(true);
        holderField.set(capture, holder);
        ((SurfaceHolder.Callback) capture).surfaceCreated(holder);

        waitFor("first frame request", () -> frameRequests() == 1);
        Handler decode = ((PreviewFrame) field(field(capture, "handler"), "frame")).getHandler();
        byte[] blank = jpeg(null);
        decode.obtainMessage(10, 640, 480, blank).sendToTarget();
        waitFor("next frame request", () -> frameRequests() == 2);
        assertTrue(!capture.isFinishing());

        byte[] code = jpeg("http://www.examplebank.com");
        decode.obtainMessage(10, 640, 480, code).sendToTarget();
        waitFor("decoded", capture::isFinishing);
        Activity result = next(capture);
        assertTrue(result instanceof ResultActivity);
        assertEquals("http://www.examplebank.com", result.getIntent().getStringExtra("content"));
        assertEquals(3, result.getIntent().getIntExtra("urlstate", 0));
        assertEquals("http://www.examplebank.com", new HistoryDao(app).getAllSimpleHistory().get(0).getContent());
        assertEquals(1, new PreferencesHelper(app).getInt("scan_times", 0));
    }
}
