/*
 * Tests BaseSubscriber.handleCommonErrors against the default EventBus. A 401 HTTP error is
 * claimed and posts an InvalidTokenEvent, which this test collects through its own onEvent method.
 * Other statuses and errors that are not from Retrofit are left unclaimed. A network error is
 * claimed only while the sticky connection state says the device is offline.
 */
package com.dalderel.letsapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalderel.letsapp.event.Events;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
public class BaseSubscriberTest {

    private static final String URL = "http://127.0.0.1/api/events/my";

    /**
     * The Observer callbacks are empty because the tests call only handleCommonErrors.
     */
    private final BaseSubscriber<Void> subscriber = new BaseSubscriber<Void>() {
        @Override public void onCompleted() {
        }

        @Override public void onError(Throwable e) {
        }

        @Override public void onNext(Void unused) {
        }
    };

    private final List<Object> posted = new ArrayList<Object>();

    /**
     * EventBus 2 finds subscriber methods by the name onEvent and their parameter type, so this
     * receives each InvalidTokenEvent while the test is registered.
     */
    public void onEvent(Events.InvalidTokenEvent event) {
        posted.add(event);
    }

    /**
     * The default bus is a process-wide singleton, so unregistering and clearing sticky events
     * keeps one test's subscription or connection state out of the next test.
     */
    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().removeAllStickyEvents();
    }

    private static RetrofitError httpError(int status) {
        // Builds a Retrofit HTTP error with the given status, an empty reason and no body,
        // converter or success type.
        return RetrofitError.httpError(URL, new Response(URL, status, "", Collections.<Header>emptyList(), null), null, null);
    }

    @Test
    public void anInvalidTokenIsPostedForTheAppToHandle() {
        EventBus.getDefault().register(this);
        assertTrue(subscriber.handleCommonErrors(httpError(401)));
        // This count is checked right after the call, so it relies on delivery to onEvent
        // happening before handleCommonErrors returns.
        assertEquals(1, posted.size());
    }

    @Test
    public void otherServerErrorsAreLeftToTheScreen() {
        EventBus.getDefault().register(this);
        assertFalse(subscriber.handleCommonErrors(httpError(422)));
        assertFalse(subscriber.handleCommonErrors(httpError(500)));
        // A plain exception that is not a RetrofitError is not claimed either.
        assertFalse(subscriber.handleCommonErrors(new IllegalStateException()));
        assertTrue(posted.isEmpty());
    }

    @Test
    public void aFailedConnectionIsHandledOnlyWhileTheDeviceIsOffline() {
        RetrofitError noConnection = RetrofitError.networkError(URL, new IOException("unreachable"));
        EventBus.getDefault().postSticky(new Events.OnConnectionBackEvent());
        assertFalse(subscriber.handleCommonErrors(noConnection));
        // The bus keeps one sticky event per class, so without this removal both connection events
        // would be held at once.
        EventBus.getDefault().removeStickyEvent(Events.OnConnectionBackEvent.class);
        EventBus.getDefault().postSticky(new Events.OnConnectionLostEvent());
        assertTrue(subscriber.handleCommonErrors(noConnection));
    }
}
