/*
 * Gives a client bound in the same process a weak reference to the service, so the binder does not
 * keep the service alive; get() can return null.
 */
package jss.aghanimaher.zain.app.ma;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service bound in this process: the client reads the service itself from it.
 */
public class LocalBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public LocalBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
