package harness;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import api.request.ApiRequest;
import api.request.ServiceCommand;
import app.core.AppSettings;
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

    /** An account on the stand-in, its credentials stored as a sign-in leaves them. */
    public static ServiceStub createAccount(String user) {
        ServiceStub stub = service();
        ApiRequest create = new ApiRequest(ServiceCommand.CreateUser);
        create.setSync(true);
        create.addParam("username", user);
        create.addParam("password", "secret");
        create.get();
        AppSettings.getInstance().setCredentials(user, "secret");
        return stub;
    }

    public static MainActivity launch() {
        return start().get();
    }

    /** As launch, keeping the activity's controller, for a test that restarts or turns it. */
    public static ActivityController<MainActivity> start() {
        service();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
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

    /** The non-empty texts of the shown views under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view == null || view.getVisibility() != View.VISIBLE)
            return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** The shown view showing exactly this text, or null. */
    public static View find(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE)
            return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null)
                    return v;
            }
        return null;
    }

    /** The first shown view of the type. */
    public static <T extends View> T first(View root, Class<T> type) {
        return find(root, type, true);
    }

    /** The first view of the type, shown or not. */
    public static <T extends View> T firstOf(View root, Class<T> type) {
        return find(root, type, false);
    }

    private static <T extends View> T find(View root, Class<T> type, boolean shown) {
        if (root == null || shown && root.getVisibility() != View.VISIBLE)
            return null;
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = find(((ViewGroup) root).getChildAt(i), type, shown);
                if (v != null)
                    return v;
            }
        return null;
    }
}
