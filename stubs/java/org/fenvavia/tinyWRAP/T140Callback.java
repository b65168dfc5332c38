/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): receives the real-time text (T.140) the far end sends in a call, on the event thread. */
package org.fenvavia.tinyWRAP;

public class T140Callback {
	public T140Callback() {
	}

	/** Text (UTF-8 bytes, type utf8) or a command (bell, backspace, cr_lf, ...; data null). */
	public int onData(tmedia_t140_data_type_t type, byte[] data) {
		return 0;
	}

	public void delete() {
	}
}
