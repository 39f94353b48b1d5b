package net.mivorio.dev260045.app790958;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
