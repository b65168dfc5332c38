/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): what every SIP session has: an id unique among all sessions, its addresses and the extra headers and capabilities it sends. */
package org.fenvavia.tinyWRAP;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

public class SipSession {
	private static final AtomicLong sNextId = new AtomicLong(1);

	final SipStack mStack;
	private final long mId;
	final Map<String, String> mHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	final List<String> mCaps = new ArrayList<>();
	String mFromUri, mToUri;

	SipSession(SipStack stack) {
		mStack = stack;
		mId = sNextId.getAndIncrement();
	}

	public long getId() {
		return mId;
	}

	public boolean addHeader(String name, String value) {
		mHeaders.put(name, value);
		return true;
	}

	public boolean addCaps(String name) {
		mCaps.add(name);
		return true;
	}

	public boolean setFromUri(String uri) {
		mFromUri = uri;
		return true;
	}

	public boolean setToUri(String uri) {
		mToUri = uri;
		return true;
	}

	/** Frees the native session; here the garbage collector does it. */
	public void delete() {
	}

	/** The local address the session's requests come from. */
	String from() {
		return mFromUri != null ? mFromUri : mStack.impu();
	}
}
