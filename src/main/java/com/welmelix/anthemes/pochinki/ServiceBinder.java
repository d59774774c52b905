/*
 * A client casts the binder it receives and calls serviceReference.get(). That gives null once the
 * service has been collected, so callers must check the result.
 */
package com.welmelix.anthemes.pochinki;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's services return from onBind: it hands the service itself to the bound
 * client, held weakly so a client's connection does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		serviceReference = new WeakReference<T>(service);
	}
}
