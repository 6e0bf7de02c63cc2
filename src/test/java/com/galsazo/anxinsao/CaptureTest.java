/*
 * Drives the scanner screen end to end under Robolectric with four shadows. The camera device
 * builds capture requests slowly and can be told to fail its next session. The capture session
 * feeds queued JPEG frames, one every 30 ms, into the target ImageReaders while a repeating
 * request is active. The reader hands each frame out once as a JPEG Image. The preview SurfaceView
 * gets a holder backed by a real ImageReader surface. Tests queue frames in the static frames
 * queue, open the scanner and advance the main looper clock until the expected effect shows. The
 * static fields are shared across tests, and addCamera clears the queue first.
 */
package com.galsazo.anxinsao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galsazo.anxinsao.CaptureAndDecodeUtil.Camera2Util;
import com.galsazo.anxinsao.CaptureAndDecodeUtil.CameraController;
import com.galsazo.anxinsao.activity.CaptureActivity;
import com.galsazo.anxinsao.base.PreferencesHelper;
import com.galsazo.anxinsao.history.HistoryDao;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * These shadows replace the matching framework classes for every test in this class.
 */
@Config(shadows = {CaptureTest.SlowCamera.class, CaptureTest.StreamingSession.class, CaptureTest.FrameReader.class,
        CaptureTest.PreviewSurface.class})
public class CaptureTest extends AppTest {
    /** What the camera sees next, one frame each time it captures; with none it captures nothing. */
    static final Queue<byte[]> frames = new ConcurrentLinkedQueue<>();
    // The newest repeating request, kept so a test can check the flags the scanner set on it, such
    // as the flash mode.
    static volatile CaptureRequest lastRequest;

    /** The device: it takes 150 ms to build a capture request; the next session fails to configure when failNextSession is set. */
    @Implements(CameraDeviceImpl.class)
    public static class SlowCamera extends ShadowCameraDeviceImpl {
        /**
         * One-shot: the next createCaptureSession clears it and fails. The test waits for it to
         * turn false to learn that the session attempt took place.
         */
        static volatile boolean failNextSession;

        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            if (failNextSession) {
                failNextSession = false;
                // Failure is posted, not called directly, so it arrives later on the camera
                // handler, as a real configure result would. The session argument is null.
                handler.post(() -> callback.onConfigureFailed(null));
            } else {
                super.createCaptureSession(outputs, callback, handler);
            }
        }

        @Implementation
        @Override
        protected CaptureRequest.Builder createCaptureRequest(int template) {
            try {
                // Each request build blocks the calling thread for 150 ms. This widens the window
                // in which the scanner's own request is still being built while another thread
                // tries to stop the preview.
                Thread.sleep(150);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return super.createCaptureRequest(template);
        }
    }

    /** A repeating request captures until it is stopped: each frame goes into every ImageReader the request targets. */
    @Implements(CameraCaptureSessionImpl.class)
    public static class StreamingSession extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSessionImpl session;
        /**
         * Volatile because the capture loop reads it on the handler thread while stopRepeating or
         * close clear it from elsewhere.
         */
        private volatile CaptureRequest repeating;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            repeating = lastRequest = request;
            // A self-rescheduling loop: each run delivers at most one frame and posts itself again
            // 30 ms later.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A newer request, stopRepeating or close all replace the value, and the old
                    // loop then ends without rescheduling. So only one loop feeds frames at a
                    // time.
                    if (repeating != request) {
                        return;
                    }
                    byte[] frame = frames.poll();
                    // With the queue empty no capture is reported, but the loop keeps polling, so
                    // a frame queued later is still delivered.
                    if (frame != null) {
                        // Every surface the request targets gets the same bytes, through the
                        // reader object reached by the surface's this$0 field.
                        for (Surface target : request.getTargets()) {
                            ((FrameReader) ReflectionHelpers.getField(target, "this$0")).frame = frame;
                        }
                        callback.onCaptureCompleted(session, request, null);
                    }
                    handler.postDelayed(this, 30);
                }
            });
            // The returned sequence id is not read by these tests.
            return 1;
        }

        @Implementation
        protected void stopRepeating() {
            repeating = null;
        }

        @Implementation
        @Override
        protected void close() {
            repeating = null;
            super.close();
        }
    }

    /** An ImageReader whose latest image is the JPEG frame the camera last put in it. */
    @Implements(ImageReader.class)
    public static class FrameReader extends ShadowImageReader {
        /**
         * Written by the capture loop and taken by whichever thread acquires the image, hence
         * volatile.
         */
        volatile byte[] frame;

        @Implementation
        protected Image acquireLatestImage() {
            byte[] jpeg = frame;
            // Take-and-clear: each captured frame is returned once, and later calls give null
            // until the next capture.
            frame = null;
            // The image is always reported as a 640x480 JPEG. Its single plane wraps the
            // compressed bytes, so both strides are 0.
            return jpeg == null ? null : new Image() {
                public int getFormat() { return ImageFormat.JPEG; }
                public int getWidth() { return 640; }
                public int getHeight() { return 480; }
                public long getTimestamp() { return 0; }
                public int getTransform() { return 0; }
                public int getScalingMode() { return 0; }
                public void close() { }
                public Plane[] getPlanes() {
                    return new Plane[]{new Plane() {
                        public int getRowStride() { return 0; }
                        public int getPixelStride() { return 0; }
                        public ByteBuffer getBuffer() { return ByteBuffer.wrap(jpeg); }
                    }};
                }
            };
        }
    }

    /** The preview's holder: Robolectric's fake one has no Surface, so an ImageReader's stands in. */
    @Implements(SurfaceView.class)
    public static class PreviewSurface extends ShadowSurfaceView {
        /**
         * Cached so every getHolder call returns the same holder and therefore the same surface.
         */
        private SurfaceHolder holder;

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            if (holder == null) {
                SurfaceHolder fake = getFakeSurfaceHolder();
                ImageReader display = ImageReader.newInstance(640, 480, ImageFormat.JPEG, 1);
                // Only getSurface is redirected to the reader's surface. Every other holder call
                // goes to Robolectric's fake holder.
                holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                        (proxy, method, args) -> method.getName().equals("getSurface") ? display.getSurface() : method.invoke(fake, args));
            }
            return holder;
        }
    }

    // Encodes HomeTest's picture for the given text as JPEG at quality 95. The first test feeds
    // jpeg(null) as a frame that decodes to nothing.
    static byte[] jpeg(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HomeTest.picture(text).compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** waitFor with the clock running, as the scanner and the camera work on delays. */
    static void waitRunning(String what, BooleanSupplier condition) {
        // Each check first moves the main looper clock on by 20 ms. Otherwise delayed posts, such
        // as the 30 ms frame loop, would never fire. waitFor itself adds a real 20 ms sleep per
        // round and gives up after 15 s.
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** Scan button, then the preview's surface appears. */
    static ActivityController<CaptureActivity> openScanner(Activity main) throws Exception {
        main.findViewById(R.id.scan_button).performClick();
        // The scanner is built from the intent the main screen just started, so it receives
        // exactly what the scan button sent.
        ActivityController<CaptureActivity> scanner = Robolectric.buildActivity(CaptureActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        CaptureActivity capture = scanner.get();
        // Robolectric never creates the surface, so surfaceCreated is called by hand with the
        // shadowed holder.
        capture.surfaceCreated(((SurfaceView) capture.findViewById(R.id.capture_preview)).getHolder());
        return scanner;
    }

    /** Camera "0", with one JPEG and one preview size. */
    static void addCamera(Application app) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // A single size, 640x480, both as JPEG output and as a preview size, so any size choice
        // lands on it.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder
                .newBuilder().addOutputSize(0x21 /* HAL blob: JPEG */, new Size(640, 480)).addOutputSize(new Size(640, 480)).build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        // Clearing here keeps frames left over from an earlier test out of this one.
        frames.clear();
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field declared in a superclass is
        // not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void cameraFramesAreDecodedTheTorchLightsAndLeavingClosesTheCamera() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The flash feature is declared so that the torch button has something to switch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        addCamera(app);

        Activity main = openApp();
        // The frame is queued before the scanner opens, so the first capture after the session
        // starts picks it up.
        frames.add(jpeg(null));
        ActivityController<CaptureActivity> scanner = openScanner(main);
        CaptureActivity capture = scanner.get();
        // An empty queue means the camera consumed the frame. The screen must still be open, since
        // that frame held no code.
        waitRunning("a frame without a code", frames::isEmpty);
        capture.findViewById(R.id.capture_light).performClick();
        frames.add(jpeg(null));
        // Both must hold: a frame was consumed after the torch click, and the newest repeating
        // request asks for torch flash mode.
        waitRunning("a frame asked for with the torch on", () -> frames.isEmpty()
                && Objects.equals(lastRequest.get(CaptureRequest.FLASH_MODE), CaptureRequest.FLASH_MODE_TORCH));
        assertFalse(capture.isFinishing());

        frames.add(jpeg("http://www.examplebank.com"));
        // A frame holding a URL ends the scanner and starts the result screen with the decoded
        // content.
        waitRunning("decoded", capture::isFinishing);
        Activity result = next(capture);
        assertEquals("http://www.examplebank.com", result.getIntent().getStringExtra("content"));
        // urlstate 3 is what this URL is expected to get. The plain-text scan later in this test
        // gets 6.
        assertEquals(3, result.getIntent().getIntExtra("urlstate", 0));
        assertEquals("http://www.examplebank.com", new HistoryDao(app).getAllSimpleHistory().get(0).getContent());
        assertEquals(1, new PreferencesHelper(app).getInt("scan_times", 0));
        CameraController camera = (CameraController) field(capture, "cameraController");
        // A 200x200 manual framing rect must also yield a rectangle in preview coordinates.
        camera.setManualFramingRect(200, 200);
        assertNotNull(camera.getFramingRectInPreview());
        camera.stopPreviewCallbacks();
        // The device and reader are read before pausing so their shadows can be checked
        // afterwards.
        CameraDevice device = (CameraDevice) field(camera, "cameraDevice");
        ImageReader reader = (ImageReader) field(camera, "imageReader");
        // Pausing the scanner must close the camera device and invalidate the image reader.
        scanner.pause();
        assertTrue((Boolean) ReflectionHelpers.getField(Shadow.extract(device), "closed"));
        assertFalse(((AtomicBoolean) ReflectionHelpers.getField(Shadow.extract(reader), "readerValid")).get());

        // A second scan of plain text adds a history entry with state 6 and raises the scan
        // counter from 1 to 2.
        frames.add(jpeg("hello from the scanner"));
        CaptureActivity again = openScanner(main).get();
        waitRunning("decoded text", again::isFinishing);
        assertEquals(6, next(again).getIntent().getIntExtra("urlstate", 0));
        assertEquals(6, new HistoryDao(app).getHistoryByText("hello from the scanner").getUrlState());
        assertEquals(2, new PreferencesHelper(app).getInt("scan_times", 0));
    }

    /** A refused camera is not asked for again at once; a granted one opens once, on the resumed screen; a session that fails
     *  to configure leaves the camera free; on a portrait screen the preview size is of the screen's size. */
    @Test
    public void permissionAnswersFailedSessionAndPortraitPreviewSize() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        addCamera(app);
        Activity main = openApp();
        String[] camera = {Manifest.permission.CAMERA};

        // No camera permission has been granted yet, so the scanner must ask, with request code
        // 17.
        ActivityController<CaptureActivity> refused = openScanner(main);
        ShadowActivity.PermissionsRequest asked = shadowOf(refused.get()).getLastRequestedPermission();
        assertEquals(17, asked.requestCode);
        refused.pause();
        // The denial arrives while the screen is paused. Resuming must not ask again, which is
        // shown by the last request being the same object, and a toast must explain the refusal.
        refused.get().onRequestPermissionsResult(17, camera, new int[]{PackageManager.PERMISSION_DENIED});
        refused.resume();
        assertSame(asked, shadowOf(refused.get()).getLastRequestedPermission());
        assertEquals(app.getString(R.string.no_camera_permission), ShadowToast.getTextOfLatestToast());
        refused.pause();

        ActivityController<CaptureActivity> granted = openScanner(main);
        // The controller is read before the grant, so the test can check it once a scan has
        // succeeded.
        Object firstController = field(granted.get(), "cameraController");
        granted.pause();
        shadowOf(app).grantPermissions(camera);
        // The grant arrives while paused, and the camera is expected to open only on the following
        // resume.
        granted.get().onRequestPermissionsResult(17, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        granted.resume();
        frames.add(jpeg("http://www.examplebank.com"));
        waitRunning("decoded once granted", granted.get()::isFinishing);
        assertNull(field(firstController, "cameraDevice"));
        granted.pause();

        // The next session to be created will fail to configure.
        SlowCamera.failNextSession = true;
        ActivityController<CaptureActivity> failed = openScanner(main);
        CameraController controller = (CameraController) field(failed.get(), "cameraController");
        waitRunning("a session that fails to configure", () -> !SlowCamera.failNextSession);
        Thread.sleep(200); // the scanner asks for a frame at once
        // stopPreview runs on a separate thread with a 2 s limit. If that thread is still alive,
        // stopping was blocked behind the pending frame request.
        Thread other = new Thread(controller::stopPreview);
        other.start();
        other.join(2000);
        assertFalse("the wait for a preview request holds the camera", other.isAlive());
        failed.pause();

        CameraCharacteristics sizes = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Preview sizes 640x480, 1440x1080 and 2000x1500 against a 1080x1920 portrait screen. Of
        // these, only 2000x1500 is at least 1920 on its long side and 1080 on its short side, and
        // it is the size expected.
        shadowOf(sizes).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(4000, 3000)).addOutputSize(new Size(640, 480))
                .addOutputSize(new Size(1440, 1080)).addOutputSize(new Size(2000, 1500)).build());
        assertEquals(new Point(2000, 1500), Camera2Util.getBestPreviewSize(sizes, new Point(1080, 1920)));
    }
}
