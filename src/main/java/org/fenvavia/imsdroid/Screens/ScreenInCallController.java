/*
 * Sits between ScreenAV and one in-call view at a time. The constructor picks the view from the
 * call's media type. The ScreenInCallInterface methods pass ScreenAV's lifecycle, menu, input and
 * event calls straight to the current view, and the other public methods pass the view's actions
 * back to ScreenAV. SwitchScreen replaces the current view in place, so callers keep talking to
 * the controller and never hold a view. Apart from the view, the only state is a one-shot flag
 * that filters the text box's own echo.
 */
package org.fenvavia.imsdroid.Screens;

import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import fr.drasatra.engine.Engine;
import fr.drasatra.screen.IScreenService;

import org.fenvavia.imsdroid.Utils.AppConfigurationSingleton;
import org.fenvavia.ngn.events.NgnSignalLevelEventTypes;
import org.fenvavia.tinyWRAP.tmedia_t140_data_type_t;
import org.fenvavia.tinyWRAP.twrap_media_direction_t;

/**
 * Between ScreenAV and the in-call view it shows: picks the view for the call's media type,
 * forwards ScreenAV's view calls to it, and the view's actions (hang up, mute, text...) to ScreenAV.
 */
public class ScreenInCallController implements ScreenInCallInterface {
    private static final String TAG = ScreenInCallController.class.getCanonicalName();

    /**
     * Direction for SwitchScreen when it is given ViewLast; it is ignored when a concrete view is
     * asked for.
     */
    public enum SwicthMode {
        Next,
        Previous
    }

    /**
     * The in-call views, in the order SwitchScreen goes through them; ViewLast asks for the one
     * next to the view shown.
     */
    public enum ViewMode {
        /**
         * ViewLast must stay last: its ordinal is the count of real views that SwitchScreen wraps
         * around.
         */
        ViewAudio,
        ViewText,
        ViewAudioText,
        ViewAudioVideoText,
        ViewLast
    }

    private final ScreenAV mScreen;
    private final ScreenInCallModel mModel;
    /**
     * Always a real view, never ViewLast: the constructor sets one of the four, and SwitchScreen
     * resolves ViewLast before storing.
     */
    private ViewMode mViewMode;
    private CScreenInCallView mView;
    /**
     * One-shot: set by the view just before it changes the text box itself, and cleared by the
     * next onTextChanged.
     */
    private boolean mIgnoreTextChange = false;

    public ScreenInCallController(ScreenAV screen, ScreenInCallModel model) {
        mScreen = screen;
        mModel = model;
        // Any media type other than Audio, T140 or AudioT140 gets the audio-video-text view. The
        // view is only created here; it is loaded when ScreenAV calls loadInCallView.
        switch (model.getMediaType()) {
            case Audio:
                mViewMode = ViewMode.ViewAudio;
                break;
            case T140:
                mViewMode = ViewMode.ViewText;
                break;
            case AudioT140:
                mViewMode = ViewMode.ViewAudioText;
                break;
            default:
                mViewMode = ViewMode.ViewAudioVideoText;
                break;
        }
        mView = createView(mViewMode);
    }

    private CScreenInCallView createView(ViewMode viewMode) {
        Log.d(TAG, "createView " + viewMode);
        switch (viewMode) {
            case ViewAudio:
                return new ScreenInCallViewAudio(this, mModel);
            case ViewText:
                return new ScreenInCallTextView(this, mModel);
            case ViewAudioText:
                // The setting is read each time the view is created, so switching back to this
                // mode follows its current value.
                if (AppConfigurationSingleton.getInstance().isAudioBubbleAllowed()) {
                    return new ScreenInCallAudioTextViewAudioBubble(this, mModel);
                }
                return new ScreenInCallAudioTextView(this, mModel);
            // Covers ViewAudioVideoText; ViewLast never reaches here because SwitchScreen resolves
            // it first.
            default:
                return new ScreenInCallAudioVideoTextView(this, mModel);
        }
    }

    /**
     * Shows the next or previous in-call view (or the one asked for) in place of the current one.
     */
    public void SwitchScreen(SwicthMode mode, ViewMode viewMode) {
        // count is 4. Previous steps by count - 1 so the sum never goes negative: from ViewAudio
        // (0), Previous gives (0 + 3) % 4 = 3, ViewAudioVideoText; Next from ViewAudioVideoText
        // gives 4 % 4 = 0, ViewAudio.
        final int count = ViewMode.ViewLast.ordinal();
        if (viewMode == ViewMode.ViewLast) {
            final int step = (mode == SwicthMode.Next) ? 1 : count - 1;
            viewMode = ViewMode.values()[(mViewMode.ordinal() + step) % count];
        }
        // Asking for the view already shown leaves it as it is, without a reload.
        if (viewMode == mViewMode) {
            return;
        }
        // The old view is unloaded and destroyed before the new one is created; unlike the
        // constructor, this path loads the new view itself.
        mView.UnloadInCallView();
        mView.onDestroy();
        mViewMode = viewMode;
        mView = createView(mViewMode);
        mView.loadInCallView();
    }

    // ---- ScreenAV -> view ----

    @Override
    public void loadInCallView() {
        // Each forward reaches whichever view is current, so calls after a SwitchScreen go to the
        // new view.
        mView.loadInCallView();
    }

    @Override
    public void UnloadInCallView() {
        mView.UnloadInCallView();
    }

    @Override
    public void onDestroy() {
        mView.onDestroy();
    }

    @Override
    public void onOrientationChanged(int newScreenOrientation, int newTerminalOrientation) {
        mView.onOrientationChanged(newScreenOrientation, newTerminalOrientation);
    }

    @Override
    public boolean hasMenu() {
        return mView.hasMenu();
    }

    @Override
    public boolean createOptionsMenu(Menu menu) {
        return mView.createOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mView.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mView.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mView.onKeyDown(keyCode, event);
    }

    @Override
    public void updateView() {
        mView.updateView();
    }

    @Override
    public void OnSignalLevel(long signallevel, NgnSignalLevelEventTypes signalLevelEventType) {
        mView.OnSignalLevel(signallevel, signalLevelEventType);
    }

    @Override
    public void onChatEvent(int eventType) {
        mView.onChatEvent(eventType);
    }

    @Override
    public void onTimerEvent() {
        mView.onTimerEvent();
    }

    @Override
    public void seePreview(boolean bVisible) {
        mView.seePreview(bVisible);
    }

    @Override
    public void notifyBell() {
        mView.notifyBell();
    }

    // ---- view -> ScreenAV ----

    public boolean hangUpCall() {
        // Actions the view triggers; each one only forwards to ScreenAV and returns its result
        // where there is one.
        return mScreen.hangUpCall();
    }

    public boolean acceptCall() {
        return mScreen.acceptCall();
    }

    public void holdCall() {
        mScreen.holdCall();
    }

    public void resumeCall() {
        mScreen.resumeCall();
    }

    public void toggleMic() {
        mScreen.toggleMic();
    }

    public void toggleHp() {
        mScreen.toggleHp();
    }

    public void MuteMic() {
        mScreen.MuteMic();
    }

    public void MuteHP() {
        mScreen.MuteHp();
    }

    public void StartHP() {
        mScreen.StartHP();
    }

    public void toggleCamera() {
        mScreen.toggleCamera();
    }

    public boolean makePicture(String filename) {
        return mScreen.makePicture(filename);
    }

    public void setSendingVideo(boolean bActive) {
        mScreen.setSendingVideo(bActive);
    }

    public View startVideoProducerPreview() {
        return mScreen.startVideoProducerPreview();
    }

    public View startVideoConsumerPreview() {
        return mScreen.startVideoConsumerPreview();
    }

    public void setPreviewPos(int x, int y) {
        mScreen.setPreviewPos(x, y);
    }

    public void cancelBlankPacket() {
        mScreen.cancelBlankPacket();
    }

    public void sendT140Data(tmedia_t140_data_type_t dataType) {
        mScreen.sendT140Data(dataType);
    }

    public void sendTextDraft(boolean bCleanText) {
        mScreen.sendT140Draft(bCleanText);
    }

    public void setIgnoreTextChange(boolean ignore) {
        mIgnoreTextChange = ignore;
    }

    /**
     * The text box changed: what the user removed goes out as backspaces and what they typed as
     * text, unless the change was made by the view itself (setIgnoreTextChange).
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The view calls setIgnoreTextChange(true) just before setting its own text, and only that
        // one change is skipped.
        if (mIgnoreTextChange) {
            mIgnoreTextChange = false;
            return;
        }
        // Example: replacing "ab" with "x" gives before 2 and count 1, so two backspaces go out,
        // then "x", taken from the new text at start.
        for (int i = 0; i < before; i++) {
            mScreen.sendT140Data(tmedia_t140_data_type_t.tmedia_t140_data_type_backspace);
        }
        if (count > 0) {
            mScreen.sendT140Data(s.subSequence(start, start + count).toString());
        }
    }

    public twrap_media_direction_t getAudioDirection() {
        return mScreen.getAudioDirection();
    }

    public void runOnUiThread(Runnable action) {
        // Lets a view reach ScreenAV's UI thread without holding the activity.
        mScreen.runOnUiThread(action);
    }

    public IScreenService getmScreenService() {
        // Fetched from the Engine singleton on each call, not through ScreenAV.
        return ((Engine) Engine.getInstance()).getScreenService();
    }
}
