package com.dalderel.letsapp.api;

import com.dalderel.letsapp.event.Events;

import de.greenrobot.event.EventBus;

import java.net.HttpURLConnection;

import retrofit.RetrofitError;
import rx.Subscriber;

/**
 * A subscriber of API calls that knows the errors every screen handles the same way
 */
public abstract class BaseSubscriber<T> extends Subscriber<T> {

    /**
     * Handles an error that isn't the screen's own: an invalid token is posted as an
     * {@link Events.InvalidTokenEvent}, a failed connection while the device is offline is already shown
     * as such.
     *
     * @return true if the error was handled, false if the screen should report it
     */
    public boolean handleCommonErrors(Throwable throwable) {
        if (!(throwable instanceof RetrofitError)) {
            return false;
        }
        RetrofitError error = (RetrofitError) throwable;
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            return EventBus.getDefault().getStickyEvent(Events.OnConnectionLostEvent.class) != null;
        }
        if (error.getResponse() != null && error.getResponse().getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            EventBus.getDefault().post(new Events.InvalidTokenEvent());
            return true;
        }
        return false;
    }
}
