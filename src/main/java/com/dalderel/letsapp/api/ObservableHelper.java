package com.dalderel.letsapp.api;

import android.app.Activity;
import android.support.v4.app.Fragment;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.observables.AndroidObservable;
import rx.schedulers.Schedulers;

/**
 * Subscribes to an observable on a background thread, delivering on the main thread while its screen lives
 */
public class ObservableHelper {

    public static <T> Subscription subscribe(Activity activity, Observable<T> observable, Subscriber<? super T> subscriber) {
        return AndroidObservable.bindActivity(activity, observable.subscribeOn(Schedulers.newThread())).subscribe(subscriber);
    }

    public static <T> Subscription subscribe(Fragment fragment, Observable<T> observable, Subscriber<? super T> subscriber) {
        return AndroidObservable.bindFragment(fragment, observable.subscribeOn(Schedulers.newThread())).subscribe(subscriber);
    }
}
