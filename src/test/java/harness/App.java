package harness;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import servicestub.ServiceStub;

/**
 * Starts the app as a user does: the online service's stand-in on this machine (the base URL
 * setting pointed at it), then the launcher activity. Background tasks run on real threads, so
 * waitFor lets the main looper run until a condition holds.
 */
public final class App {
    private static ServiceStub service;

    private App() {
    }

    public static synchronized ServiceStub service() {
        if (service == null) {
            try {
                service = ServiceStub.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("mymovies.service.url", service.baseUrl());
        return service;
    }

    public static MainActivity launch() {
        service();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // The main looper's clock is Robolectric's: it moves on with real time here, so
            // delayed posts (postDelayed) run as they would on a device.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
