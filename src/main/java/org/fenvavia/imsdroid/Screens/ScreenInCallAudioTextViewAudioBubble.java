/*
 * Runs the in-call screen for an audio call with real-time text: it inflates a chat layout with a
 * compose field, a history list, a call timer, a hang-up button and a popup menu. Characters typed
 * in the compose field go to the controller as they change, and Enter sends a CR/LF T.140 unit and
 * clears the field. The history list is rebuilt from the model after each send, chat event and
 * accepted signal-level event. The constructor builds the views once, loadInCallView attaches them
 * to the model's main layout, and onDestroy releases them. Every programmatic setText on the
 * compose field is preceded by raising the controller's ignore flag, because setText also fires
 * the TextWatcher.
 */
package org.fenvavia.imsdroid.Screens;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasatra.djanah.R;

import java.util.ArrayList;

import org.fenvavia.imsdroid.Utils.AppConfigurationSingleton;
import org.fenvavia.imsdroid.Utils.DrawableUtils;
import org.fenvavia.imsdroid.Utils.PopupWindowIvesUtils;
import org.fenvavia.imsdroid.Utils.ScreenChatAdapterAudioBubble;
import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnSignalLevelEventTypes;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.tinyWRAP.tmedia_t140_data_type_t;
import org.fenvavia.tinyWRAP.twrap_media_direction_t;

public class ScreenInCallAudioTextViewAudioBubble extends CScreenInCallView {
    private static String TAG = ScreenInCallAudioTextViewAudioBubble.class.getCanonicalName();

    private final INgnConfigurationService mConfigurationService;
    private View mViewInCallAudioText;
    private EditText mEtCompose;

    private ListView mLvHistoy;
    private TextView mChronoDisplay;
    private ScreenChatAdapterAudioBubble mAdapter;
    private InputMethodManager mInputMethodManager;
    private ImageView mIvAvatar;
    private ImageView mImgViewMenuIcon;
    private PopupWindowIvesUtils popupWindowIvesUtils;
    private Button mHands_hangUpBtn;
    /**
     * Base chat font size from configuration, default 14; the compose field is drawn at 1.25 times
     * this value, so the default gives 17.5.
     */
    private float mFontSize;

    /**
     * Parsed from configuration with "AudioVideoT140" as the default string; when this equals
     * Audio, loadInCallView hides the compose field and local signal levels are written into the
     * history.
     */
    private NgnMediaType mLocalPreferredMediaPresentation;
    /**
     * When this equals Audio, remote signal-level events are written into the history as remote
     * chat lines.
     */
    private NgnMediaType mRemotePreferredMediaPresentation;

    public ScreenInCallAudioTextViewAudioBubble(ScreenInCallController controller, ScreenInCallModel model) {
        super(controller, model);
        mConfigurationService = NgnEngine.getInstance().getConfigurationService();
        mFontSize = mConfigurationService.getFloat("IVES_TCHAT_FONT_SIZE.", 14);

        mLocalPreferredMediaPresentation = NgnMediaType.String2NgnMediaType(
                mConfigurationService.getString("IVES_LOCAL_PREFERRED_MEDIA_PRESENTATION.", "AudioVideoT140"));

        mRemotePreferredMediaPresentation = NgnMediaType.String2NgnMediaType(
                mConfigurationService.getString("IVES_REMOTE_PREFERRED_MEDIA_PRESENTATION.", "AudioVideoT140"));

        // Inflated once with no parent; loadInCallView adds this same view to the main layout each
        // time it runs.
        mViewInCallAudioText = mModel.getInflater().inflate(R.layout.screen_chat_extended, null);

        mEtCompose = (EditText) mViewInCallAudioText.findViewById(R.id.screen_chat_extended_editText_compose);

        mChronoDisplay = (TextView) mViewInCallAudioText.findViewById(R.id.screen_chat_chronometer);
        mHands_hangUpBtn = (Button) mViewInCallAudioText.findViewById(R.id.screen_chat_button_hang_up);
        mLvHistoy = (ListView) mViewInCallAudioText.findViewById(R.id.screen_chat_listView);

        View popupViewContent = mModel.getInflater().inflate(R.layout.popup_window_full, null);

        // The popup holds four rows that loadInCallView may hide depending on the audio direction
        // and the local presentation.
        popupWindowIvesUtils = new PopupWindowIvesUtils(mModel, mController, popupViewContent);
        popupWindowIvesUtils.addViewToContent(popupViewContent.findViewById(R.id.popup_window_first_row));
        popupWindowIvesUtils.addViewToContent(popupViewContent.findViewById(R.id.popup_window_second_row));
        popupWindowIvesUtils.addViewToContent(popupViewContent.findViewById(R.id.popup_window_third_row));
        popupWindowIvesUtils.addViewToContent(popupViewContent.findViewById(R.id.popup_window_fourth_row));

        mImgViewMenuIcon = (ImageView) mViewInCallAudioText.findViewById(R.id.screen_chat_extended_menu_icon);
        mImgViewMenuIcon
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Each tap toggles the popup: it opens 260 dp wide, converted to pixels,
                        // 15 px below the menu icon, and a second tap dismisses it.
                        if (!popupWindowIvesUtils.isDisplayed()) {
                            popupWindowIvesUtils.setWidth(
                                    DrawableUtils.getSizeInPx(mModel.getMainContext(), 260));
                            popupWindowIvesUtils.showAsDropDown(mImgViewMenuIcon, 0, 15);

                        } else {
                            popupWindowIvesUtils.dismiss();
                        }
                    }
                });

        // A 75 dp footer leaves blank space below the last history line; on a display with density
        // 2.0, applyDimension yields 150 px, and the int cast truncates any fraction.
        TextView footerSpacing = new TextView(model.getMainContext());
        int height75DpInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                75, model.getMainContext().getResources().getDisplayMetrics());

        footerSpacing.setHeight(height75DpInPx);

        footerSpacing.setClickable(true);

        mLvHistoy.addFooterView(footerSpacing);

        mInputMethodManager = (InputMethodManager) mModel.getSystemService(Context.INPUT_METHOD_SERVICE);
        mEtCompose.setTextSize((float) (mFontSize * 1.25));

        mHands_hangUpBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mController.hangUpCall();
            }
        });

        mEtCompose.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit is forwarded with its range, including edits made by setText, which
                // is why each programmatic setText raises the ignore flag first.
                mController.onTextChanged(s, start, before, count);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEtCompose.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(TAG, "setOnTouchListener event:  " + event);
                final int action = event.getAction();
                // Focus is requested on both press and release, and false is returned so the
                // EditText still handles the touch itself, placing the cursor and showing the
                // keyboard.
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                }
                return false;
            }
        });

        // listen for keys press event
        mEtCompose.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // key up events are consumed, enter is handled on key down
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
                // Only Enter, seen on key down, sends; other keys return false so the EditText
                // inserts them as usual.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {

                    sendMessage();
                    Log.d(TAG, "[t140/ChatManager] onKey Carriage Return typed.");
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    public boolean hasMenu() {
        // No options menu is shown, and the menu and key hooks below return false so nothing is
        // consumed.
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
    public boolean onKeyDown(int keyCode,
                                KeyEvent event) {
        return false;
    }

    /**
     * Raises the ignore flag before clearing the field, because clearing fires onTextChanged, then
     * sends a CR/LF T.140 unit and redraws the history. The return value is always false, and the
     * key listener ignores it.
     */
    private boolean sendMessage() {
        mController.setIgnoreTextChange(true);
        mEtCompose.setText(NgnStringUtils.emptyValue());
        mController.sendT140Data(tmedia_t140_data_type_t.tmedia_t140_data_type_cr_lf);
        refresh();
        return false;
    }


    private void refresh() {
        // A new adapter is built from the model's history list on every call, so the list always
        // reflects the model's current lines.
        ArrayList<String> rtt = this.mModel.getHistoryRTT();
        mAdapter = new ScreenChatAdapterAudioBubble(this.mModel, rtt);
        mLvHistoy.setAdapter(mAdapter);
        // Always-scroll transcript mode, together with selecting the last index, keeps the newest
        // line in view; with 5 history lines the selection is index 4.
        mLvHistoy.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mLvHistoy.setStackFromBottom(false);
        mLvHistoy.setSelection(mAdapter.getCount() - 1);
    }

    @Override
    public void updateView() {

    }

    @Override
    public void onTimerEvent() {
        // Shows the call time text supplied by the model on each timer tick.
        mChronoDisplay.setText(this.mModel.getCallTimer());
    }

    @Override
    public void loadInCallView() {
        // Font size is read again so a changed configuration value applies on each load.
        mFontSize = mConfigurationService.getFloat("IVES_TCHAT_FONT_SIZE.", 14);
        mEtCompose.setTextSize((float) (mFontSize * 1.25));
        if (AppConfigurationSingleton.getInstance().isMediaDirectionAllowed()) {
            twrap_media_direction_t audioMediaDirection = mController.getAudioDirection();

            // With send-only audio the compose field and popup rows two and three are hidden; with
            // receive-only audio popup row one is hidden; any other direction leaves everything
            // visible.
            switch (audioMediaDirection) {
                case twrap_media_sendonly:
                    mEtCompose.setVisibility(View.GONE);
                    popupWindowIvesUtils.getContentView().findViewById(R.id.popup_window_second_row)
                            .setVisibility(View.GONE);
                    popupWindowIvesUtils.getContentView().findViewById(R.id.popup_window_third_row)
                            .setVisibility(View.GONE);
                    break;
                case twrap_media_recvonly:
                    popupWindowIvesUtils.getContentView().findViewById(R.id.popup_window_first_row)
                            .setVisibility(View.GONE);
                    break;
                default:
                    //do nothing. Show all
                    break;
            }
        }
        if (AppConfigurationSingleton.getInstance().hasContextMenu()) {
            mImgViewMenuIcon.setVisibility(View.VISIBLE);
        } else {
            mImgViewMenuIcon.setVisibility(View.GONE);
        }
        // The main layout is emptied first so that this screen's view is its only child after the
        // addView below.
        mModel.getMainLayout().removeAllViews();
        refresh();
        // Restores the unsent local text kept by the model, with the ignore flag raised so the
        // restore is not taken as typing.
        mController.setIgnoreTextChange(true);
        mEtCompose.setText(mModel.getLocalRTT());
        mModel.getMainLayout().addView(mViewInCallAudioText);

        // An Audio local presentation hides the compose field and the third popup row; any other
        // value focuses the field and asks for the soft keyboard.
        if (mLocalPreferredMediaPresentation == NgnMediaType.Audio) {
            mEtCompose.setVisibility(View.GONE);
            popupWindowIvesUtils.getContentView().findViewById(R.id.popup_window_third_row)
                    .setVisibility(View.GONE);
        }
        else
            showKeypad();
    }

    @Override
    public void UnloadInCallView() {
    }

    @Override
    public void onDestroy() {
        // The keyboard is hidden using the compose field's window token, which must happen before
        // that field is set to null.
        if (mInputMethodManager != null) {
            mInputMethodManager.hideSoftInputFromWindow(mEtCompose.getWindowToken(), 0);
        }
        mEtCompose = null;
        mLvHistoy = null;
        mHands_hangUpBtn = null;
        mViewInCallAudioText = null;
        mInputMethodManager = null;
        mAdapter = null;
        mIvAvatar = null;
        mImgViewMenuIcon = null;
        // The popup is dismissed before its reference is dropped so it does not stay on screen.
        popupWindowIvesUtils.dismiss();
        popupWindowIvesUtils = null;
        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    public void notifyBell() {
        // Blinks the history list's background between its current color and black. This assumes
        // the background is a ColorDrawable, otherwise the cast fails.
        ListView mMessageListView = (ListView) mViewInCallAudioText.findViewById(R.id.screen_chat_listView);
        ColorDrawable bgColor = (ColorDrawable) mMessageListView.getBackground();
        int colorFrom = bgColor.getColor();
        if (NgnApplication.getSDKVersion() > 10) { // ObjectAnimator requires API level 11
            ObjectAnimator colorAnimation = ObjectAnimator.
                    ofObject(mMessageListView, "backgroundColor",
                            new ArgbEvaluator(),
                            colorFrom, Color.BLACK);
            // With 400 ms per pass, 5 repeats and reverse mode, the animation runs 6 passes in 2.4
            // s and ends on the starting color. Below API 11 nothing happens.
            colorAnimation.setDuration(400); // milliseconds
            colorAnimation.setRepeatCount(5);
            colorAnimation.setRepeatMode(ValueAnimator.REVERSE);// this make blink
            colorAnimation.start();
        }
    }

    @Override
    public void onOrientationChanged(int orient, int TerminalOrient) {
    }

    @Override
    public void onChatEvent(int eventType) {
        Log.v(TAG, "[t140/onChatEvent]\u00a0onChatEvent received Chat line [" + eventType + "] ");
        // Only bit 0 of eventType causes the compose field to be reloaded from the model's local
        // text. The history is redrawn for every event.
        if ((eventType & ScreenInCallModel.CHAT_TYPE_LOCAL) != 0) {
            mController.setIgnoreTextChange(true);
            mEtCompose.setText(mModel.getLocalRTT());
        }
        refresh();
    }

    public void showKeypad() {
        mEtCompose.requestFocus();
        mInputMethodManager.showSoftInput(mEtCompose, InputMethodManager.SHOW_IMPLICIT);

    }

    @Override
    public void seePreview(boolean bSee) {
    }

    @Override
    public void OnSignalLevel(long signalLevel, NgnSignalLevelEventTypes type) {
        // A level is stored only when its side's preferred presentation is Audio: remote levels as
        // remote lines, local levels as local lines. The number is stored in decimal text, for
        // example 42 becomes "42". Any other combination is ignored.
        if (mRemotePreferredMediaPresentation == NgnMediaType.Audio
                && type == NgnSignalLevelEventTypes.SIGNAL_LEVEL_REMOTE) {
            Log.d(TAG, "SignalLevel:" + signalLevel + " type = " + type.toString());
            // display signal graph, and its level
            mModel.updateT140DataWithSignalLevel(ScreenInCallModel.CHAT_TYPE_REMOTE, Long.toString(signalLevel));
            refresh();
        }
        else if (mLocalPreferredMediaPresentation == NgnMediaType.Audio
                && type == NgnSignalLevelEventTypes.SIGNAL_LEVEL_LOCAL) {
            Log.d(TAG, "SignalLevel :" + signalLevel + " type = " + type.toString());
            // display signal graph, and its level
            mModel.updateT140DataWithSignalLevel(ScreenInCallModel.CHAT_TYPE_LOCAL, Long.toString(signalLevel));
            refresh();
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch event passed here is reported as consumed.
        return true;
    }
}
