package org.fenvavia.ngn.utils;

import android.telephony.PhoneNumberUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fenvavia.ngn.services.impl.NgnConfigurationService;

/**
 * SIP and tel: URI helpers. A URI looks like "sip:user@host", "sips:user@host;params",
 * "tel:+33123456789" or "\"Display Name\" &lt;sip:user@host&gt;".
 */
public class NgnUriUtils {
	private static final Pattern SIP_URI_PATTERN = Pattern.compile("^(sips?):([^@;>\\s]+@)?[^@;>\\s]+(;.*)?$", Pattern.CASE_INSENSITIVE);
	private static final Pattern TEL_URI_PATTERN = Pattern.compile("^tel:\\+?[0-9*#\\-.()]+(;.*)?$", Pattern.CASE_INSENSITIVE);
	private static final Pattern PHONE_NUMBER_PATTERN = Pattern.compile("^\\+?[0-9*#]+$");
	private static final Pattern NAME_ADDR_PATTERN = Pattern.compile("^\\s*\"?([^\"<]*?)\"?\\s*<([^>]+)>");

	/**
	 * The URI part of a name-addr ("Name" &lt;uri&gt;), or the string itself.
	 */
	private static String getUri(String uri) {
		final Matcher matcher = NAME_ADDR_PATTERN.matcher(uri);
		return matcher.find() ? matcher.group(2) : uri;
	}

	/**
	 * A phone number with its separators (spaces, dashes, dots, brackets) removed.
	 */
	private static String cleanPhoneNumber(String number) {
		return number.replaceAll("[\\s\\-.()]", "");
	}

	/**
	 * Makes a SIP URI out of a URI, an address (user@host) or a phone number; numbers and bare user
	 * names get the configured realm as host. Null when nothing usable is given.
	 */
	public static String makeValidSipUri(String uri) {
		if (NgnStringUtils.isNullOrEmpty(uri)) {
			return null;
		}
		uri = uri.trim();
		final String lower = uri.toLowerCase();
		if (lower.startsWith("sip:") || lower.startsWith("sips:") || lower.startsWith("tel:")) {
			return uri;
		}
		if (uri.contains("@")) {
			return "sip:" + uri;
		}
		String user = uri;
		if (PHONE_NUMBER_PATTERN.matcher(cleanPhoneNumber(uri)).matches()) {
			user = cleanPhoneNumber(uri);
		} else if (uri.matches(".*\\s.*")) {
			return null;
		}
		String realm = new NgnConfigurationService().getString(NgnConfigurationEntry.NETWORK_REALM, NgnConfigurationEntry.DEFAULT_NETWORK_REALM);
		if (realm.toLowerCase().startsWith("sip:")) {
			realm = realm.substring(4);
		}
		return "sip:" + user + "@" + realm;
	}

	public static boolean isValidStringSipUri(String uri) {
		if (NgnStringUtils.isNullOrEmpty(uri)) {
			return false;
		}
		return SIP_URI_PATTERN.matcher(uri).matches() || TEL_URI_PATTERN.matcher(uri).matches();
	}

	/**
	 * The user part of a URI ("sip:user@host" gives "user", "tel:+331" gives "+331"), or the string
	 * up to its '@' when it has no scheme.
	 */
	public static String getUserName(String uri) {
		if (uri == null) {
			return null;
		}
		String user = getUri(uri).trim();
		final int colon = user.indexOf(':');
		final String scheme = colon > 0 ? user.substring(0, colon).toLowerCase() : "";
		if (scheme.equals("sip") || scheme.equals("sips") || scheme.equals("tel")) {
			user = user.substring(colon + 1);
		}
		final int at = user.indexOf('@');
		if (at >= 0) {
			user = user.substring(0, at);
		}
		final int params = user.indexOf(';');
		if (params >= 0) {
			user = user.substring(0, params);
		}
		return user;
	}

	/**
	 * The phone number a URI or a dialled string stands for, null when its user part is not a
	 * number.
	 */
	public static String getValidPhoneNumber(String uri) {
		if (NgnStringUtils.isNullOrEmpty(uri)) {
			return null;
		}
		final String number = cleanPhoneNumber(getUserName(uri));
		return PHONE_NUMBER_PATTERN.matcher(number).matches() ? number : null;
	}

	/**
	 * The display name of a name-addr, else the user part of the URI.
	 */
	public static String getDisplayName(String uri) {
		if (NgnStringUtils.isNullOrEmpty(uri)) {
			return uri;
		}
		final Matcher matcher = NAME_ADDR_PATTERN.matcher(uri);
		if (matcher.find() && !NgnStringUtils.isNullOrEmpty(matcher.group(1).trim())) {
			return matcher.group(1).trim();
		}
		return getUserName(uri);
	}

	/**
	 * As getDisplayName(String); with formatToNational a phone number is then laid out as the given
	 * country writes it, a number without country code being taken as one of that country
	 * ("0123456789" in "FR" gives "01 23 45 67 89").
	 */
	public static String getDisplayName(String uri, boolean formatToNational, String countryIso) {
		final String displayName = getDisplayName(uri);
		if (formatToNational && getValidPhoneNumber(displayName) != null) {
			final String formatted = PhoneNumberUtils.formatNumber(getValidPhoneNumber(displayName), countryIso);
			if (formatted != null) {
				return formatted;
			}
		}
		return displayName;
	}
}
