/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): kinds of real-time text (T.140) data; a command's value is its character code. */
package org.fenvavia.tinyWRAP;

public enum tmedia_t140_data_type_t {
	tmedia_t140_data_type_utf8(0x00), // text, carried as UTF-8 bytes
	tmedia_t140_data_type_bell(0x07),
	tmedia_t140_data_type_backspace(0x08),
	tmedia_t140_data_type_lf(0x0A),
	tmedia_t140_data_type_cr(0x0D),
	tmedia_t140_data_type_cr_lf(0x0D0A),
	tmedia_t140_data_type_zero_width_no_break_space(0xFEFF);

	private final int mValue;

	tmedia_t140_data_type_t(int value) {
		mValue = value;
	}

	public int swigValue() {
		return mValue;
	}
}
