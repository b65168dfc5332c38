/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): per-request options; a request sent with an empty one goes out as without. */
package org.fenvavia.tinyWRAP;

public class ActionConfig {
	public ActionConfig() {
	}

	public void delete() {
	}
}
