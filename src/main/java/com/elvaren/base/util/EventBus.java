package com.elvaren.base.util;

import android.os.Handler;
import android.os.Looper;

import com.elvaren.base.util.log.Logger;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * App-wide event bus on an RxJava subject. Subscribers pick events by class; an event posted on the
 * main thread reaches them at once, one posted from another thread is handed to the main thread.
 */
public class EventBus {

    /**
     * volatile, so the double-checked lock below never hands out a partly built instance.
     */
    private static volatile EventBus instance;

    private final Subject<Object> bus = PublishSubject.create().toSerialized();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static EventBus getInstance() {
        if (instance == null) {
            synchronized (EventBus.class) {
                if (instance == null) {
                    instance = new EventBus();
                }
            }
        }
        return instance;
    }

    /**
     * Sends the event to every subscriber of its class (or a superclass of it).
     */
    public void post(final Object event) {
        if (event == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread, subscribers run inside post, before it returns.
            bus.onNext(event);
        } else {
            // The event is queued behind what the main thread already has pending, so subscribers
            // always run on the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    bus.onNext(event);
                }
            });
        }
    }

    /**
     * Calls the consumer for each posted event of the given type until the returned Disposable is
     * disposed. An exception thrown by the consumer is logged and the subscription stays.
     */
    public <T> Disposable subscribe(Class<T> type, final Consumer<? super T> consumer) {
        // ofType also matches subclasses, so a subscriber to a base class gets every event derived
        // from it.
        return bus.ofType(type).subscribe(new Consumer<T>() {
            @Override
            public void accept(T event) {
                // Without this catch, the exception would end this subscription and go to RxJava's
                // global error handler.
                try {
                    consumer.accept(event);
                } catch (Throwable e) {
                    Logger.error("EventBus subscriber failed on " + event.getClass().getSimpleName() + " : " + e);
                }
            }
        });
    }
}
