package org.fenvavia.ngn.services;

import android.content.Context;

import org.fenvavia.ngn.services.impl.NgnSipService;
import org.fenvavia.ngn.sip.NgnPresenceStatus;
import org.fenvavia.ngn.sip.NgnSipSession;
import org.fenvavia.ngn.sip.NgnSipStack;

/**
 * The connect-mode enum is nested in the implementation class NgnSipService, as the external
 * command enums are in NgnExtCmdService.
 */
public interface INgnSipService extends INgnBaseService {
	NgnSipStack getSipStack();

	boolean isRegistered();

	void setUnRegistered();

	/**
	 * Registered and the network connected.
	 */
	boolean isValid();

	boolean getHaveOnRegister();

	void setmSipConnectMode(NgnSipService.eSipConnectMode mode);

	void setCurrentPictureFilename(String filename);

	String getCurrentPictureFilename();

	NgnSipSession.ConnectionState getRegistrationState();

	boolean stopStack();

	boolean register(Context context, boolean bEnableValidation);

	boolean register(Context context);

	boolean unRegister();

	boolean PresencePublish();

	boolean PresencePublish(NgnPresenceStatus status);

	void removeSession();

	void setCodecs(int codecs);

	int getCodecs();

	void setDefaultIdentity(String identity);

	String getDefaultIdentity();

	boolean isPublicationEnabled();

	boolean isSubscriptionEnabled();

	boolean isSubscriptionToRLSEnabled();

	boolean isXcapEnabled();

	byte[] getSubMwiContent();

	byte[] getSubRLSContent();

	byte[] getSubRegContent();

	byte[] getSubWinfoContent();
}
