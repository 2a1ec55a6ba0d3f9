package com.dev.app.aghani.chadia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands the service object to clients in the same process.
 */
public class LocalBinder<T> extends Binder
{

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
