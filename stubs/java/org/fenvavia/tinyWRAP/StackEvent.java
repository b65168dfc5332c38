/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): the stack started or stopped (codes 951, 953). */
package org.fenvavia.tinyWRAP;

public class StackEvent extends SipEvent {
	StackEvent(int code, String phrase) {
		super(code, phrase, null, null, null);
	}
}
