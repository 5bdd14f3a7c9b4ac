package com.mivorio.dev641680.app723642;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to their clients. It holds the service
 * only weakly, so a client must check serviceReference.get() for null.
 */
public class ServiceBinder<T extends Service> extends Binder {
	/**
	 * get() returns null once the service has been collected, so a client must check it on every
	 * use.
	 */
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		// Only a weak reference is kept, so holding this binder does not keep the service object
		// reachable.
		serviceReference = new WeakReference<T>(service);
	}
}
