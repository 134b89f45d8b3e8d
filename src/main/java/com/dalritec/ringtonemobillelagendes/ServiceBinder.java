/*
 * Lets a bound client reach the service object directly; handing back the object itself works only
 * when client and service share a process.
 */
package com.dalritec.ringtonemobillelagendes;

import android.os.Binder;

/**
 * The binder handed to clients that bind to a service: it gives them the service itself.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(final T service)
    {
        this.service = service;
    }

    public final T getService()
    {
        return service;
    }
}
