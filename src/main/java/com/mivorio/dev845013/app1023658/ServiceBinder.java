/*
 * Wraps a service in a weak reference, so a bound client can reach it but gets null once the
 * service is collected.
 */
package com.mivorio.dev845013.app1023658;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands a bound client its service without keeping the service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
