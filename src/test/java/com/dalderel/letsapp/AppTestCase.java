package com.dalderel.letsapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;


import com.dalderel.letsapp.server.LetsAppServer;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The app under Robolectric, on its own Application, manifest and resources, against the replacement server of
 * stubs/server: started once per JVM (the app reads its URLs once) and emptied before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static LetsAppServer server;

    @Before
    public void startServer() {
        if (server == null) {
            server = LetsAppServer.start(0);
            System.setProperty("letsapp.backend.url", server.url());
            System.setProperty("letsapp.foursquare.url", server.url() + "/foursquare/v2");
            System.setProperty("letsapp.google.url", server.url() + "/maps/api");
        }
        server.reset();
    }

    /** The screens this test resumed and did not pause. */
    private final List<Activity> mScreens = new ArrayList<>();

    @Before
    public void followTheScreens() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) { mScreens.add(activity); }
            public void onActivityPaused(Activity activity) { mScreens.remove(activity); }
            public void onActivityCreated(Activity activity, Bundle state) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) { }
        });
    }

    /**
     * What would live on into the next tests of this JVM: screens that still listen on the bus (and queue their
     * Croutons in the one static queue) or poll the server, requests under way, sticky events, the Facebook
     * stand-in's session.
     */
    @After
    public void stopTheScreensAndForgetStaticState() throws InterruptedException {
        for (Activity screen : new ArrayList<>(mScreens)) {
            screen.finish(); // what is bound to it is no longer handed on
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
        }
        // requests still under way end in this test (for at most 5 s): answered 401 after the next test's reset, they
        // would post an invalid token that logs the next test's user out
        int seen = -1;
        long end = System.currentTimeMillis() + 5000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            int now = server.requests().size();
            quiet = now == seen ? quiet + 1 : 0;
            seen = now;
        }
        EventBus.getDefault().removeAllStickyEvents();
        Crouton.cancelAllCroutons();
        if (com.facebook.Session.getActiveSession() != null) {
            com.facebook.Session.getActiveSession().closeAndClearTokenInformation();
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs a seeded account in as the app's sign-in does, with a grant from the server. */
    protected static void signIn(int userId) {
        String[] tokens = server.tokens(userId);
        Session.login(context(), tokens[0], tokens[1], true);
    }

    /** Runs the main looper while background work (HTTP calls, Rx threads) goes on, until the condition holds. */
    protected static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting until " + what + "; requests: " + server.requests());
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An account with a verified phone, befriended with the users given: "Ann Smith" signs in as ann@example.com. */
    protected static int user(String name, int... friends) {
        int id = server.addUser(name.substring(0, name.indexOf(' ')).toLowerCase() + "@example.com", "secret123", name, true, null);
        for (int friend : friends) {
            server.befriend(id, friend);
        }
        return id;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether a view of the activity's window (a Crouton's, say) shows the text. */
    protected static boolean hasText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** The requests that reached the server, as "METHOD /path", e.g. "POST /api/oauth/token". */
    protected static boolean serverGot(String methodAndPath) {
        for (LetsAppServer.Request request : server.requests()) {
            if ((request.method + " " + request.path).equals(methodAndPath)) {
                return true;
            }
        }
        return false;
    }
}
