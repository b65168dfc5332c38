/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): a SIP request or response as the stack received or sent it. */
package org.fenvavia.tinyWRAP;

import java.util.Map;
import java.util.TreeMap;

public class SipMessage {
	private static final String[][] COMPACT_NAMES = {
		{"c", "Content-Type"}, {"f", "From"}, {"t", "To"}, {"i", "Call-ID"}, {"m", "Contact"}, {"l", "Content-Length"}
	};

	private final boolean mResponse;
	private final short mResponseCode;
	private final tsip_request_type_t mRequestType;
	private final Map<String, String> mHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final byte[] mContent;

	private SipMessage(boolean response, int code, tsip_request_type_t requestType, byte[] content) {
		mResponse = response;
		mResponseCode = (short) code;
		mRequestType = requestType;
		mContent = content;
	}

	static SipMessage request(tsip_request_type_t method, String from, String to) {
		return new SipMessage(false, 0, method, null).header("From", from).header("To", to);
	}

	static SipMessage request(tsip_request_type_t method, String from, String to, String contentType, byte[] content) {
		return new SipMessage(false, 0, method, content).header("From", from).header("To", to)
				.header("Content-Type", contentType);
	}

	/** A response to a request of the given method; From and To are those of the request. */
	static SipMessage response(int code, tsip_request_type_t method, String from, String to) {
		return new SipMessage(true, code, method, null).header("From", from).header("To", to);
	}

	SipMessage header(String name, String value) {
		if (value != null) {
			mHeaders.put(name, value);
		}
		return this;
	}

	public boolean isResponse() {
		return mResponse;
	}

	/** The status code of a response, 0 for a request. */
	public short getResponseCode() {
		return mResponseCode;
	}

	/** The method of a request, or of the request a response answers. */
	public tsip_request_type_t getRequestType() {
		return mRequestType;
	}

	/** The value of a header, by full or compact name; null when the message has none. */
	public String getSipHeaderValue(String name) {
		for (String[] names : COMPACT_NAMES) {
			if (names[0].equalsIgnoreCase(name)) {
				name = names[1];
			}
		}
		return mHeaders.get(name);
	}

	/** The body, null when there is none. */
	public byte[] getSipContent() {
		return mContent == null ? null : mContent.clone();
	}
}
