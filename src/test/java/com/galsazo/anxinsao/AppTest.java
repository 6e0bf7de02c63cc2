package com.galsazo.anxinsao;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Runs the app as a phone does: from the launcher activity of the manifest, following each
 * activity it starts. The URL-safety stand-in (stubs/stubserver) answers on port 18089, which the
 * build's JVM settings make the app's proxy.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final int STUB_PORT = 18089;

    @BeforeClass
    public static void startStubServer() throws IOException {
        try {
            StubServer.start(STUB_PORT);
        } catch (BindException alreadyRunning) {
            // started by an earlier test class
        }
    }

    /** Opens the app from its launcher activity and follows it to the first screen that stays. */
    public static Activity openApp() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("no launcher activity", launch);
        Activity activity = start(launch);
        while (activity.isFinishing()) {
            activity = next(activity);
        }
        return activity;
    }

    /** Starts the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that the given one asked for. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
        return start(intent);
    }

    /** Runs the main looper until the condition holds, as network answers arrive on it. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }
}
