/*
 * The calls ScreenAV makes on its in-call view: lifecycle, orientation, menu and input, refresh,
 * and signal, chat, timer, preview and bell events. ScreenInCallController implements it and
 * forwards each call to the view currently shown.
 */
package org.fenvavia.imsdroid.Screens;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import org.fenvavia.ngn.events.NgnSignalLevelEventTypes;

/**
 * What ScreenAV asks of the in-call view it shows (CScreenInCallView and its subclasses), through
 * ScreenInCallController.
 */
public interface ScreenInCallInterface {

    /**
     * Needed for the first view, since the controller's constructor only creates it.
     */
    void loadInCallView();

    void UnloadInCallView();

    void onDestroy();

    void onOrientationChanged(int newScreenOrientation, int newTerminalOrientation);

    boolean hasMenu();

    boolean createOptionsMenu(Menu menu);

    boolean onOptionsItemSelected(MenuItem item);

    boolean onTouchEvent(MotionEvent event);

    boolean onKeyDown(int keyCode, KeyEvent event);

    void updateView();

    void OnSignalLevel(long signallevel, NgnSignalLevelEventTypes signalLevelEventType);

    void onChatEvent(int eventType);

    void onTimerEvent();

    void seePreview(boolean bVisible);

    void notifyBell();
}
