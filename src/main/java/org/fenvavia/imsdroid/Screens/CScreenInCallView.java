/*
 * Base in-call view that keeps the shared controller and model and supplies default behaviour for
 * the ScreenInCallInterface callbacks. The load, unload and destroy lifecycle methods throw
 * IllegalStateException, so a usable view must be a subclass that overrides them. Most other hooks
 * do nothing or return false. loadKeyboard binds twelve keypad buttons in a given layout to one
 * click listener. On each click, that listener reads the model's AV session and sends the DTMF
 * code for the pressed key.
 */
package org.fenvavia.imsdroid.Screens;

import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import fr.drasatra.djanah.R;

import org.fenvavia.imsdroid.Utils.DialerUtils;
import org.fenvavia.ngn.events.NgnSignalLevelEventTypes;
import org.fenvavia.ngn.utils.NgnStringUtils;

public class CScreenInCallView implements ScreenInCallInterface {
    private static final String TAG = CScreenInCallView.class.getCanonicalName();

    /**
     * Read at click time by the keypad listener, so it must be set before any keypad button is
     * pressed.
     */
    protected ScreenInCallModel mModel = null;
    protected ScreenInCallController mController = null;

    /**
     * Only stores both references; no view work happens until a subclass loads its layout.
     */
    public CScreenInCallView(ScreenInCallController controller, ScreenInCallModel model)
    {
        mModel = model;
        mController = controller;
    }




    /**
     * Throws so that a subclass that forgets to override fails at once instead of showing no call
     * screen.
     */
    @Override
    public void loadInCallView()  { throw new IllegalStateException("You must implement loadInCallView"); };

    /**
     * Also throws, so subclasses must supply their own unload.
     */
    @Override
    public void UnloadInCallView() {
        throw new IllegalStateException("You must implement loadInCallView");
    }

    /**
     * Throws like the other lifecycle methods; subclasses must override it.
     */
    @Override
    public void onDestroy() {
        throw new IllegalStateException("You must implement onDestroy");
    }

    /**
     * The view must contain all twelve keypad ids. The numbers passed here run 0 to 11, the same
     * range the click listener accepts when it parses a button's tag.
     */
    public void loadKeyboard(View view)
    {
        DialerUtils.setDialerTextButton(view.findViewById(R.id.keypad_btn_0), "0", "+", 0, this.mOnKeyboardClickListener);
        DialerUtils.setDialerTextButton(view.findViewById(R.id.keypad_btn_1), "1", "", 1, this.mOnKeyboardClickListener);
        DialerUtils.setDialerTextButton(view.findViewById(R.id.keypad_btn_2), "2", "ABC", 2, this.mOnKeyboardClickListener);
        DialerUtils.setDialerTextButton(view.findViewById(R.id.keypad_btn_3), "3", "DEF", 3, this.mOnKeyboardClickListener);
        DialerUtils.setDialerTextButton(view.findViewById(R.id.keypad_btn_4), "4", "GHI", 4, this.mOnKeyboardClickListener);
        DialerUtils.setDialerTextButton(view.findViewById(R.id.keypad_btn_5), "5", "JKL", 5, this.mOnKeyboardClickListener);
        DialerUtils.setDialerTextButton(view.findViewById(R.id.keypad_btn_6), "6", "MNO", 6, this.mOnKeyboardClickListener);
        DialerUtils.setDialerTextButton(view.findViewById(R.id.keypad_btn_7), "7", "PQRS", 7, this.mOnKeyboardClickListener);
        DialerUtils.setDialerTextButton(view.findViewById(R.id.keypad_btn_8), "8", "TUV", 8, this.mOnKeyboardClickListener);
        DialerUtils.setDialerTextButton(view.findViewById(R.id.keypad_btn_9), "9", "WXYZ", 9, this.mOnKeyboardClickListener);
        // Star and sharp take codes 10 and 11, right after the digits 0–9.
        DialerUtils.setDialerTextButton(view.findViewById(R.id.keypad_btn_star), "*", "", 10, this.mOnKeyboardClickListener);
        DialerUtils.setDialerTextButton(view.findViewById(R.id.keypad_btn_sharp), "#", "", 11, this.mOnKeyboardClickListener);
    }



    /**
     * One listener is shared by all keypad buttons and tells keys apart only by the clicked view's
     * tag.
     */
    private View.OnClickListener mOnKeyboardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no active AV session the click is silently ignored, so no DTMF is sent before a
            // call exists.
            if (CScreenInCallView.this.mModel.getAVSession() != null) {
                // A tag that is not a number parses to the default -1 and falls into the error
                // branch. For example, tag "10" gives c = 10, so sendDTMF(10) is called for star.
                final int c = NgnStringUtils.parseInt(v.getTag().toString(), -1);
                // Range check limits the values passed to sendDTMF to the twelve keypad codes.
                if (c >= 0 && c <= 11) {
                    Log.d(TAG, "Send Dtmf:" + c);
                    CScreenInCallView.this.mModel.getAVSession().sendDTMF(c);
                } else {
                    Log.e(TAG, "Invalid Dtmf" + v.getTag().toString());
                }
            }
        }
    };


    @Override
    public void onOrientationChanged(int orientation, int landscapeModeOrientation) {

    }

    /**
     * By default the view offers no options menu; subclasses override hasMenu and the two menu
     * methods together.
     */
    @Override
    public boolean hasMenu() {
        return false;
    }

    @Override
    public boolean createOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Unlike the other default hooks, this one returns true rather than false.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void updateView() {

    }

    @Override
    public void OnSignalLevel(long sessionId, NgnSignalLevelEventTypes e) {

    }


    @Override
    public void onChatEvent(int eventType) {

    }

    @Override
    public void onTimerEvent() {

    }

    @Override
    public void seePreview(boolean bSee) {

    }

    @Override
    public void notifyBell() {

    }
}
