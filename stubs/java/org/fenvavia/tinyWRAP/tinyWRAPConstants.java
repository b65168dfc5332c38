/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): the event codes the stack reports. */
package org.fenvavia.tinyWRAP;

public interface tinyWRAPConstants {
	// DialogEvent codes
	short tsip_event_code_dialog_connecting = 900;
	short tsip_event_code_dialog_connected = 901;
	short tsip_event_code_dialog_terminating = 902;
	short tsip_event_code_dialog_terminated = 903;
	// StackEvent codes
	short tsip_event_code_stack_started = 951;
	short tsip_event_code_stack_stopped = 953;
	short tsip_event_code_stack_failed_to_start = 954;
	short tsip_event_code_stack_failed_to_stop = 955;
}
