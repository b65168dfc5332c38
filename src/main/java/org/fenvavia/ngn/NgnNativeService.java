package org.fenvavia.ngn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The engine's long-running service (see NgnEngine.getNativeServiceClass()). It is only started,
 * never bound; every start ends in startNativeService.
 */
public abstract class NgnNativeService extends Service {

	public NgnNativeService() {
		super();
	}

	public abstract void startNativeService(Intent intent, int startId);

	public abstract void stopActivity();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
