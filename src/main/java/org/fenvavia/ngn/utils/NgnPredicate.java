/*
 * A yes-or-no test on one object of type T.
 */
package org.fenvavia.ngn.utils;

public interface NgnPredicate<T> {
	boolean apply(T object);
}
