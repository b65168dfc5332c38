/*
 * Declares a typed key-value settings store, where each put method writes a String, string set,
 * int, float, long, boolean or double under a key and reports a boolean, and each get method takes
 * a key plus a default. Most put methods come in pairs, one with an instant flag and one without.
 */
package org.fenvavia.ngn.services;

import java.util.Set;

public interface INgnConfigurationService extends INgnBaseService {

	boolean putString(String key, String value, boolean instant);

	boolean putString(String key, String value);

	/**
	 * String sets exist only in the form with the instant flag, with no two-argument overload.
	 */
	boolean putStringSet(String key, Set<String> value, boolean instant);

	boolean putInt(String key, int value, boolean instant);

	boolean putInt(String key, int value);

	boolean putFloat(String key, float value, boolean instant);

	boolean putFloat(String key, float value);

	boolean putLong(String key, long value, boolean instant);

	boolean putLong(String key, long value);

	boolean putBoolean(String key, boolean value, boolean instant);

	boolean putBoolean(String key, boolean value);

	/**
	 * Doubles likewise can only be put with the instant flag.
	 */
	boolean putDouble(String key, double value, boolean instant);

	String getString(String key, String defValue);

	Set<String> getStringSet(String key, Set<String> defValue);

	int getInt(String key, int defValue);

	float getFloat(String key, float defValue);

	long getLong(String key, long defValue);

	boolean getBoolean(String key, boolean defValue);

	double getDouble(String key, double defValue);

	void clearConf();

	/**
	 * Removal also takes the instant flag, while commit stands as a separate call returning a
	 * boolean.
	 */
	void remove(String key, boolean instant);

	boolean commit();
}
