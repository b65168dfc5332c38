package org.fenvavia.ngn.utils;

public interface NgnCallbackFunc {
	/**
	 * @param object the caller (for instance the service that ends a load)
	 */
	void callback(Object object, Object[]... args);
}
