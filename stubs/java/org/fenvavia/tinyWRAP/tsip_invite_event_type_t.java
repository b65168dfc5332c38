/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): kinds of call (INVITE) events the stack reports. */
package org.fenvavia.tinyWRAP;

public enum tsip_invite_event_type_t {
	tsip_i_newcall,
	tsip_i_request,
	tsip_ao_request,
	tsip_m_early_media,
	tsip_m_updating,
	tsip_m_updated,
	tsip_m_local_hold_ok,
	tsip_m_local_hold_nok,
	tsip_m_local_resume_ok,
	tsip_m_local_resume_nok,
	tsip_m_remote_hold,
	tsip_m_remote_resume;

	public int swigValue() {
		return ordinal();
	}
}
