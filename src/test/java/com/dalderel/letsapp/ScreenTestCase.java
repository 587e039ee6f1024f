package com.dalderel.letsapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;


import java.time.Duration;
import java.util.concurrent.Callable;


/**
 * What the profile, settings and drawer tests look at: texts, pictures that Picasso loads and Crouton messages.
 */
public abstract class ScreenTestCase extends AppTestCase {

    /** Ann, a verified account, signed in. */
    static int signInAnn() {
        int ann = server.addUser("ann@example.com", "secret123", "Ann Smith", true, "+201000000001");
        signIn(ann);
        return ann;
    }

    /** Waits while the clock moves on: Picasso hands pictures on, and Crouton shows its queue, after delays. */
    static void waitAsTimePasses(String what, Callable<Boolean> condition) {
        waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.call();
        });
    }

    static void waitUntilPictureShows(ImageView picture) {
        waitAsTimePasses("the picture shows", () -> picture.getDrawable() != null);
    }

    /** Clicks the view and waits for the Crouton message that the click shows. */
    static void clickThenSeeCrouton(Activity activity, int id, String text) {
        click(activity.getWindow().getDecorView(), id);
        waitAsTimePasses("the Crouton \"" + text + "\" shows", () -> hasText(activity, text));
    }
}
