/*
 * Contract for a subject that registers NgnObserver instances and notifies them, passing the
 * invoker.
 */
package org.fenvavia.utils;

public interface NgnObservable {
	public void registerObserver(NgnObserver observer);
	public void unregisterObserver(NgnObserver observer);
	public void deleteAllObservers();
	public void notifyObservers(Object invoker);
}
