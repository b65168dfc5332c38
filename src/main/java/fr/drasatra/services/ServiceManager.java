/*
 * Callbacks NativeService makes into the app to hand over incoming calls and to exit or close the
 * app.
 */
package fr.drasatra.services;

import org.fenvavia.ngn.sip.NgnAVSession;

public interface ServiceManager {
    void closeApp();
    boolean volumeChanged(boolean volumeDown );
    void exitMain();
    boolean appIsExit();
    void stopRunning();
    void receiveCall( NgnAVSession session );

    void receiveNotificationCall(NgnAVSession session);
}
