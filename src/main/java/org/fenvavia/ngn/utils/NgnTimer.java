package org.fenvavia.ngn.utils;

import java.util.Timer;

/**
 * A Timer whose thread does not keep the process alive.
 */
public class NgnTimer extends Timer {

	public NgnTimer() {
		super(true);
	}
}
