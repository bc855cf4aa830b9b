// Binder that hands a bound service's instance to its clients, held weakly.
package com.bradator.soylunanewsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends Binder {
    /**
     * Held weakly so the binder does not keep the service alive; get() may return null.
     */
    final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
