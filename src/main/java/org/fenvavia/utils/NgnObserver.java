/*
 * Callback an NgnObservable invokes, receiving the object that reports the change.
 */
package org.fenvavia.utils;

public interface NgnObserver {
	public void onChanged(Object invoker);
}
