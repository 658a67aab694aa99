package com.brilaRia.mohamedhamaki;

import android.os.Binder;

/** What a service's onBind returns: hands the service itself to a caller in this process. */
public class ServiceBinder<T> extends Binder {
    /**
     * A direct reference, so it only works for callers in the same process.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
