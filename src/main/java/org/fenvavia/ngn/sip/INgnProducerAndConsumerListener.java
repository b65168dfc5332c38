package org.fenvavia.ngn.sip;

import org.fenvavia.ngn.events.NgnSignalLevelEventTypes;

/**
 * Told of the sound level of a call's local (producer) or remote (consumer) audio.
 */
public interface INgnProducerAndConsumerListener {
	void signalLevel(long level, NgnSignalLevelEventTypes type, long sessionId);
}
