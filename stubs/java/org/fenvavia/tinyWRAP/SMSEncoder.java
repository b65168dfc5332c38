/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): SMS over IP (3GPP TS 24.011 RP messages carrying TS 23.040 TPDUs): decodes what the network delivers, encodes the phone's RP-ACK and RP-ERROR. */
package org.fenvavia.tinyWRAP;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class SMSEncoder {
	// The GSM 7-bit default alphabet (TS 23.038), and the characters reached through its escape (0x1B).
	private static final String GSM_ALPHABET =
			"@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
			+ "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
			+ " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
			+ "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
			+ "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
	private static final String GSM_ESCAPED_CODES = "\n\u0014()/<=>@e";
	private static final String GSM_ESCAPED_CHARS = "\f^{}\\[~]|\u20ac";

	private static final int RP_DATA_MS_TO_NETWORK = 0, RP_DATA_NETWORK_TO_MS = 1, RP_ACK_MS_TO_NETWORK = 2,
			RP_ACK_NETWORK_TO_MS = 3, RP_ERROR_MS_TO_NETWORK = 4, RP_ERROR_NETWORK_TO_MS = 5;
	private static final int RP_USER_DATA_IEI = 0x41;
	private static final int RP_CAUSE_INVALID_MANDATORY_INFORMATION = 96;

	/**
	 * Decodes an RP message from the first size bytes of the buffer. For an RP-DATA that carries an
	 * SMS-DELIVER, the data also hold the sender's number (OA) and the text as UTF-8. bMobOrg: the
	 * message is one the phone sent (its RP-DATA then carries an SMS-SUBMIT, whose text is not read).
	 * Returns null for what is not an RP message.
	 */
	public static SMSData decode(ByteBuffer buffer, long size, boolean bMobOrg) {
		final byte[] rp = new byte[(int) Math.min(size, buffer.capacity())];
		for (int i = 0; i < rp.length; i++) {
			rp[i] = buffer.get(i);
		}
		if (rp.length < 2) {
			return null;
		}
		final int mti = rp[0] & 0x07;
		final int mr = rp[1] & 0xFF;
		if (mti == 2 || mti == 3) {
			return new SMSData(twrap_sms_type_t.twrap_sms_type_ack, mr, null, new byte[0]);
		}
		if (mti == 4 || mti == 5) {
			return new SMSData(twrap_sms_type_t.twrap_sms_type_error, mr, null, new byte[0]);
		}
		if (mti != RP_DATA_MS_TO_NETWORK && mti != RP_DATA_NETWORK_TO_MS) {
			return null;
		}
		try {
			int i = 2;
			i += 1 + (rp[i] & 0xFF); // RP-Originator Address
			i += 1 + (rp[i] & 0xFF); // RP-Destination Address
			final int tpduLength = rp[i++] & 0xFF;
			if (bMobOrg || tpduLength == 0 || (rp[i] & 0x03) != 0) { // not an SMS-DELIVER
				return new SMSData(twrap_sms_type_t.twrap_sms_type_rpdata, mr, null, new byte[0]);
			}
			final int firstOctet = rp[i++] & 0xFF;
			final int digits = rp[i++] & 0xFF;
			final int typeOfAddress = rp[i++] & 0xFF;
			final StringBuilder oa = new StringBuilder((typeOfAddress & 0x70) == 0x10 ? "+" : "");
			if ((typeOfAddress & 0x70) == 0x50) { // alphanumeric sender, in 7-bit characters
				oa.append(unpack7bit(rp, i, digits * 4 / 7, 0));
			} else {
				for (int d = 0; d < digits; d++) {
					oa.append("0123456789*#abc".charAt(((rp[i + d / 2] >> (d % 2 == 0 ? 0 : 4)) & 0x0F) % 15));
				}
			}
			i += (digits + 1) / 2;
			i++; // TP-PID
			final int dcs = rp[i++] & 0xFF;
			i += 7; // TP-SCTS
			final int udl = rp[i++] & 0xFF;
			final int headerOctets = (firstOctet & 0x40) != 0 ? 1 + (rp[i] & 0xFF) : 0;
			final String text;
			if (alphabet(dcs) == 0) {
				text = unpack7bit(rp, i, udl, (headerOctets * 8 + 6) / 7);
			} else {
				final byte[] ud = new byte[udl - headerOctets];
				System.arraycopy(rp, i + headerOctets, ud, 0, ud.length);
				text = new String(ud, alphabet(dcs) == 2 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
			}
			return new SMSData(twrap_sms_type_t.twrap_sms_type_rpdata, mr, oa.toString(),
					text.getBytes(StandardCharsets.UTF_8));
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * The RP-ACK to the RP-DATA with reference mr: from the phone (with an SMS-DELIVER-REPORT), or
	 * from the network when bMobOrg. An RP-ACK names no addresses, so smsc and destination are not sent.
	 */
	public static RPMessage encodeACK(int mr, String smsc, String destination, boolean bMobOrg) {
		return new RPMessage(bMobOrg ? new byte[] {RP_ACK_NETWORK_TO_MS, (byte) mr}
				: new byte[] {RP_ACK_MS_TO_NETWORK, (byte) mr, RP_USER_DATA_IEI, 2, 0x00, 0x00});
	}

	/** The RP-ERROR to an RP-DATA that cannot be used (cause 96, invalid mandatory information); see encodeACK. */
	public static RPMessage encodeError(int mr, String smsc, String destination, boolean bMobOrg) {
		return new RPMessage(new byte[] {(byte) (bMobOrg ? RP_ERROR_NETWORK_TO_MS : RP_ERROR_MS_TO_NETWORK), (byte) mr, 1,
				RP_CAUSE_INVALID_MANDATORY_INFORMATION});
	}

	/** 0 for the GSM 7-bit alphabet, 1 for 8-bit data, 2 for UCS-2. */
	private static int alphabet(int dcs) {
		if ((dcs & 0xC0) == 0) {
			return Math.min((dcs >> 2) & 0x03, 2);
		}
		if ((dcs & 0xF0) == 0xF0) {
			return (dcs & 0x04) != 0 ? 1 : 0;
		}
		return 0;
	}

	/** The septets from index first (after the user data header) to count, from octet offset on. */
	private static String unpack7bit(byte[] data, int offset, int count, int first) {
		final StringBuilder text = new StringBuilder();
		boolean escaped = false;
		for (int s = first; s < count; s++) {
			final int bit = s * 7;
			int value = (data[offset + bit / 8] & 0xFF) >> (bit % 8);
			if (bit % 8 > 1) {
				value |= (data[offset + bit / 8 + 1] & 0xFF) << (8 - bit % 8);
			}
			value &= 0x7F;
			if (escaped) {
				final int k = GSM_ESCAPED_CODES.indexOf(value);
				text.append(k >= 0 ? GSM_ESCAPED_CHARS.charAt(k) : ' ');
				escaped = false;
			} else if (value == 0x1B) {
				escaped = true;
			} else {
				text.append(GSM_ALPHABET.charAt(value));
			}
		}
		return text.toString();
	}
}
