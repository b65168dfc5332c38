/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): preferred video sizes (calls send and receive CIF, 352x288). */
package org.fenvavia.tinyWRAP;

public enum tmedia_pref_video_size_t {
	tmedia_pref_video_size_cif;

	public int swigValue() {
		return ordinal();
	}
}
