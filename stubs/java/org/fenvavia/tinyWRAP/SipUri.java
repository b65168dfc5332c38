/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): a parsed sip:, sips: or tel: URI, possibly written with a display name and angle brackets. */
package org.fenvavia.tinyWRAP;

public class SipUri {
	private final String mUserName;

	public SipUri(String uriString) {
		String uri = uriString == null ? "" : uriString.trim();
		final int open = uri.indexOf('<');
		if (open >= 0) {
			final int close = uri.indexOf('>', open);
			uri = uri.substring(open + 1, close > open ? close : uri.length());
		}
		final int colon = uri.indexOf(':');
		String userName = null;
		if (colon > 0) {
			final String scheme = uri.substring(0, colon);
			final String rest = uri.substring(colon + 1);
			if (scheme.equalsIgnoreCase("tel")) {
				userName = rest.split(";", 2)[0];
			} else if (rest.indexOf('@') > 0) {
				userName = rest.substring(0, rest.indexOf('@')).split(";", 2)[0];
			}
		}
		mUserName = userName;
	}

	/** The user part (the number of a tel: URI); null when there is none. */
	public String getUserName() {
		return mUserName;
	}

	public void delete() {
	}
}
