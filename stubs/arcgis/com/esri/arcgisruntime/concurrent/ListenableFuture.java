// Stand-in for the ArcGIS Runtime SDK class ListenableFuture.
package com.esri.arcgisruntime.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public interface ListenableFuture<V> extends Future<V> {

    void addDoneListener(Runnable listener);

    /**
     * completed is a factory of this stub only; the SDK interface offers no such method.
     */
    static <V> ListenableFuture<V> completed(V value) {
        return new ListenableFuture<V>() {
            public void addDoneListener(Runnable listener) {
                new Handler(Looper.getMainLooper()).post(listener);
            }

            public boolean cancel(boolean mayInterrupt) {
                return false;
            }

            public boolean isCancelled() {
                return false;
            }

            public boolean isDone() {
                return true;
            }

            public V get() {
                return value;
            }

            public V get(long timeout, TimeUnit unit) {
                return value;
            }
        };
    }
}
