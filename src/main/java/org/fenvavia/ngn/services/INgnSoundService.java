/*
 * Declares paired start and stop calls for ring tones, event sounds, Bluetooth audio, DTMF and
 * connection changes; only startDTMF takes a tone type.
 */
package org.fenvavia.ngn.services;

public interface INgnSoundService extends INgnBaseService {
	void startRingBackTone();
	void stopRingBackTone();
	
	void startRingTone();
	void stopRingTone();
	
	void startNewEvent();
	void stopNewEvent();
	
	void startBluetoothAudio();
	void stopBluetoothAudio();
	
	void startDTMF(int toneType);
	void stopDTMF();

	void startConnectionChanged(boolean currentConnection);
	void stopConnectionChanged(boolean lastConnection);

}
