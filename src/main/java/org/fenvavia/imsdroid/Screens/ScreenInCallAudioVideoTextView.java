/*
 * Builds and drives the in-call screen for audio, video and real-time text calls. The constructor
 * inflates one layout, finds its views and wires its buttons to the controller and to the model's
 * AV session; the same layout also hosts the local and remote video views. Chat and dialpad share
 * one slide-in area, and three flags record which of them is shown and whether the tablet side
 * panel is open. The inner ChatManager sends typed text to the controller and redraws the history
 * from the model. Touches can drag the local preview, while taps elsewhere toggle the muter bar or
 * full screen after a 500 ms delay, but only between loadInCallView and UnloadInCallView.
 */
package org.fenvavia.imsdroid.Screens;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import fr.drasatra.djanah.R;
import fr.drasatra.engine.Engine;

import java.util.ArrayList;

import org.fenvavia.imsdroid.Utils.AnimationIvesUtils;
import org.fenvavia.imsdroid.Utils.AnimationIvesUtils.ProgressBarAnimation;
import org.fenvavia.imsdroid.Utils.DrawableUtils;
import org.fenvavia.imsdroid.Utils.ScreenChatAdapter;
import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnSignalLevelEventTypes;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.sip.NgnInviteSession.InviteState;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.tinyWRAP.tmedia_t140_data_type_t;

/**
 * Reads and changes call state through mController and mModel.getAVSession(), and keeps all view
 * state in the fields below.
 */
public class ScreenInCallAudioVideoTextView extends CScreenInCallView {
    private final INgnConfigurationService mConfigurationService;

    private final static String TAG = ScreenInCallAudioVideoTextView.class
            .getCanonicalName();
    /**
     * Item ids matched in onOptionsItemSelected, where each number picks one action; for example,
     * id 1 hangs up.
     */
    private static final int MENU_PICKUP = 0;
    private static final int MENU_HANGUP = 1;
    private static final int MENU_HOLD_RESUME = 2;
    private static final int MENU_SEND_STOP_VIDEO = 3;
    private static final int MENU_SHARE_CONTENT = 4;
    private static final int MENU_SPEAKER = 5;
    private static final int MENU_MAKE_PICTURE=6;

    /**
     * Root of the inflated call layout. Every other view field is looked up inside it, and
     * loadInCallView adds it to the model's main layout.
     */
    private View mViewInCallVideo = null;

    //chat, utilisation du protocole t140
    private ChatManager mChatManager = null;
    /**
     * Stored as a long so showChat can turn it into a '#'-prefixed hex string for
     * Color.parseColor. That parser needs six or eight hex digits, and Long.toHexString drops
     * leading zeros, so the top hex digit of this value must stay non-zero.
     */
    private long mChatBackground;

    private TextView mChronoDisplay = null;
    private ToggleButton mHands_FreeSliderBtn = null;
    private ToggleButton mHands_micMuteSliderBtn = null;
    private ToggleButton mHands_camMuteSliderBtn = null;
    private ToggleButton mHands_camSwitcheSliderBtn = null;
    private ToggleButton mHands_fullScreenSliderBtn = null;
    private ToggleButton mHands_keypadSliderBtn = null;
    private ToggleButton mHands_takePictureBtn = null;
    private Button mHands_hangUpBtn = null;
    /**
     * True while the tablet side panel for chat or dialpad is open. makePlaceForChatOrDialpad sets
     * it and removePlaceForChatOrDialpad clears it; callers test it so the panel is not opened
     * twice.
     */
    private boolean mIsChatSliderOpened = false;

    private FrameLayout mViewLocalVideoPreview = null;
    private FrameLayout mViewRemoteVideo = null;
    private FrameLayout mLocal_video_container = null;
    /**
     * The view currently placed in mViewLocalVideoPreview. It is null while video sending is
     * stopped or when no preview view was returned, and seePreview acts only when it is set.
     */
    private View mLocalPreview = null;

    private Button mChatSliderBtn = null;
    /**
     * Blink animation put on the chat button by onChatEvent; showChat stops it and restores the
     * plain rounded background.
     */
    private AnimationDrawable mBlinkOnChatInput = null;

    private LinearLayout mMuterSlider = null;
    /**
     * Starts true, so the first slideMuterMenu call opens the bar; each call then flips it.
     */
    private boolean mIsmMuterSliderClosed=true;
    /**
     * Gates onTouchEvent and the delayed tap action. It is true only between loadInCallView and
     * UnloadInCallView.
     */
    private boolean mMuterAnimationValid = false;

    /**
     * Drag state for the local preview. mMove turns true once a drag has moved the preview, and
     * mLastEvtime holds the previous event time for gap checks. mEventByClick counts move events
     * since the last down or up, so that a drag starts only after at least two.
     */
    private boolean mMove = false;
    private long mLastEvtime = 0;
    private int mEventByClick = 0;
    /**
     * A drag needs mEventByClick to reach 2. A gap of more than 800 ms between events resets the
     * tap count instead of joining the events into one gesture.
     */
    private final static int EVENT_CLICK_EQUAL_MOVE = 2;
    private final static int EVENT_CLICK_TIME_MAX = 800;

    /**
     * mClickX and mClickY keep the first move point of a gesture, which is tested against the
     * preview bounds. mClickCount counts down and up events since the last reset; the delayed tick
     * reads it and sets it back to zero.
     */
    private int mClickX = 0;
    private int mClickY = 0;
    private int mClickCount = 0;

    /**
     * Which of chat or dialpad is shown. After any of the show or hide methods returns, at most
     * one of these two is true.
     */
    private boolean isChatDisplayed=false;
    private boolean isDialpadDisplayed=false;

    private RelativeLayout mChatSlider = null;
    private RelativeLayout mKeypadSlider = null;
    private LinearLayout mIncallFooterSlider = null;
    private AnimationIvesUtils.KeypadSliderAnimation mKeypadAnimation = null;
    private AnimationIvesUtils.ChatSliderAnimationTablet mChatAnimation = null;
    private AnimationIvesUtils.MuterSliderAnimation mMuterAnimation=null;
    private AnimationIvesUtils.DefaultButtonsBottomLeftAnimation mDefaultButtonsBottomLeftAnimation =null;

    /**
     * Whether the take-picture button is shown. It is computed from two configuration flags here
     * and computed again in loadInCallView.
     */
    boolean mPictureAutorised=false;
    /**
     * Music-stream volume saved before the shutter sound lowers it, or -1 when nothing is saved.
     */
    private int mClickInitVolume = -1;

    private boolean isTablet = false;

    //Sound meter
    private ProgressBar mRemoteProgressBar = null;
    private ProgressBar mLocalProgressBar = null;
    private RelativeLayout mRemoteProgressBarContainer = null;
    private RelativeLayout mLocalProgressBarContainer = null;
    /**
     * Last level given to each meter. The next ProgressBarAnimation is built from this value and
     * the new level, so each animation continues from the previous value.
     */
    private long mPreviousRemoteSignalLevel = 0;
    private long mPreviousLocalSignalLevel = 0;


    /**
     * Finds every view once and keeps it in a field. mChatManager is built here as well, because
     * it looks up the chat views in the same root. The sound-meter containers start visible or
     * gone according to configuration, and OnSignalLevel checks the same flag again on each event.
     * Finally the root is handed to loadKeyboard, and LoadSlider wires the buttons.
     */
    public ScreenInCallAudioVideoTextView(ScreenInCallController controller,ScreenInCallModel model) {
        super(controller,model);

        mConfigurationService = NgnEngine.getInstance().getConfigurationService();
        mViewInCallVideo = mModel.getInflater().inflate(R.layout.view_call_incall_video, null);
        mViewLocalVideoPreview = (FrameLayout)mViewInCallVideo.findViewById(R.id.view_call_incall_video_FrameLayout_local_video);
        mViewRemoteVideo = (FrameLayout)mViewInCallVideo.findViewById(R.id.view_call_incall_video_FrameLayout_remote_video);
        mLocal_video_container = (FrameLayout)mViewInCallVideo.findViewById(R.id.view_call_incall_video_container_FrameLayout_local_video);
        mChatSliderBtn = (Button) mViewInCallVideo.findViewById(R.id.incall_video_chatslider_rounded_btn);
        mChatManager = new ChatManager(mViewInCallVideo);
        mChatSlider = (RelativeLayout) mViewInCallVideo.findViewById(R.id.call_incall_video_chat_slider);
        mKeypadSlider = (RelativeLayout) mViewInCallVideo.findViewById(R.id.call_incall_video_keypad_slider);
        mIncallFooterSlider = (LinearLayout) mViewInCallVideo.findViewById(R.id.call_incall_video_footer);
        mHands_FreeSliderBtn = (ToggleButton) mViewInCallVideo.findViewById(R.id.hands_muter);
        mHands_micMuteSliderBtn = (ToggleButton) mViewInCallVideo.findViewById(R.id.mic_muter);
        mHands_camMuteSliderBtn = (ToggleButton) mViewInCallVideo.findViewById(R.id.cam_muter);
        mHands_camSwitcheSliderBtn = (ToggleButton) mViewInCallVideo.findViewById(R.id.cam_switcher);
        mHands_fullScreenSliderBtn = (ToggleButton) mViewInCallVideo.findViewById(R.id.full_screen_switcher);
        mHands_keypadSliderBtn = (ToggleButton) mViewInCallVideo.findViewById(R.id.keypad_switcher);
        mHands_takePictureBtn = (ToggleButton) mViewInCallVideo.findViewById(R.id.take_picture);
        mHands_hangUpBtn = (Button) mViewInCallVideo.findViewById(R.id.widget_videocall_footer_button_hang_up);
        mMuterSlider = (LinearLayout)mViewInCallVideo.findViewById(R.id.call_incall_video_mute_slider);
        mChatBackground = 0x60E8ECEFL;
        mChronoDisplay=(TextView) mViewInCallVideo.findViewById(R.id.widget_videocall_footer_chrono_text);
        isTablet = mController.getmScreenService().isTablet(mModel.getMainContext());
        mLocal_video_container.setBackgroundColor(mModel.getMainContext().getResources().getColor(R.color.transparent));
        // Either flag enables picture taking; both default to false when absent.
        mPictureAutorised = (mModel.getConfigurationService().getBoolean("SU_MODE.", false)) ||
                (mModel.getConfigurationService().getBoolean("TAKE_PICTURE.", false));

        // Each animation helper is built for the current device kind, and the show and hide
        // methods take their opener and closer animations from these helpers.
        mKeypadAnimation = new AnimationIvesUtils().new KeypadSliderAnimation(mModel.getMainContext(), isTablet);
        mChatAnimation = new AnimationIvesUtils().new ChatSliderAnimationTablet(mModel.getMainContext(), isTablet);
        mMuterAnimation = new AnimationIvesUtils().new MuterSliderAnimation(mModel.getMainContext(), isTablet);
        mDefaultButtonsBottomLeftAnimation = new AnimationIvesUtils().new DefaultButtonsBottomLeftAnimation(mModel.getMainContext(), isTablet);

        mRemoteProgressBar = (ProgressBar)mViewInCallVideo.findViewById(R.id.sound_progressbar_remote);
        mLocalProgressBar = (ProgressBar)mViewInCallVideo.findViewById(R.id.sound_progressbar_local);
        mRemoteProgressBarContainer = (RelativeLayout)mViewInCallVideo.findViewById(R.id.sound_progressbar_remote_container);
        mLocalProgressBarContainer = (RelativeLayout)mViewInCallVideo.findViewById(R.id.sound_progressbar_local_container);

        if (!mConfigurationService.getBoolean("IVES_HIDE_SOUND_METER.", false)) {
            mRemoteProgressBarContainer.setVisibility(View.VISIBLE);
            mLocalProgressBarContainer.setVisibility(View.VISIBLE);
            // Resetting both previous levels makes the first meter animations start from zero.
            mPreviousRemoteSignalLevel = 0;
            mPreviousLocalSignalLevel = 0;
        } else {
            mRemoteProgressBarContainer.setVisibility(View.GONE);
            mLocalProgressBarContainer.setVisibility(View.GONE);
        }
        super.loadKeyboard(mViewInCallVideo);
        LoadSlider();
    }

    /**
     * Wires the footer and muter buttons once. The keypad and chat buttons toggle according to the
     * current flags, and the other buttons act on the controller or on the AV session. The secure
     * icon's visibility is set last.
     */
    private void LoadSlider(){

        mHands_keypadSliderBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isDialpadDisplayed) {
                    showDialpad();
                } else {
                    hideDialpad();
                }
            }
        });
        // This listener sits on the footer chat button. showChat, showDialpad and
        // makePlaceForChatOrDialpad load overlay buttons into the same field and give them their
        // own listeners.
        mChatSliderBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsChatSliderOpened) {
                    showChat();
                } else {
                    hideChat();
                }
            }
        });
        mHands_hangUpBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.hangUpCall();
            }
        });
        mHands_FreeSliderBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // On tablets the controller is told as well, so both the session and the
                // controller switch the speaker.
                mModel.getAVSession().toggleSpeakerphone();
                if (isTablet) mController.toggleHp();
            }
        });
        mHands_micMuteSliderBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.toggleMic();
            }
        });
        mHands_camMuteSliderBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the opposite of the session's current sending state, so each click either
                // starts or stops the local camera.
                startStopVideo(!mModel.getAVSession().isSendingVideo());
            }
        });
        mHands_camSwitcheSliderBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.toggleCamera();
            }
        });
        mHands_fullScreenSliderBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mModel.getAVSession().toggleFullScreen();
            }
        });
        mHands_takePictureBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picture is named after the remote party's display name, and then the shutter
                // sound plays.
                mModel.getAVSession().takeRemotePicture(mModel.getAVSession().getRemotePartyDisplayName());
                playClickPhoto();
            }
        });

        // Any exception while reading the session's secure state is only logged. Construction
        // still completes, and the icon keeps its inflated visibility.
        try {
            mViewInCallVideo.findViewById(R.id.view_call_incall_video_imageView_secure).setVisibility(mModel.getAVSession().isSecure() ? View.VISIBLE : View.INVISIBLE);
        } catch (Exception e) {
            Log.e(TAG, "LoadSlider error :" + e.getMessage());
        }
    }

    /**
     * Opens the chat after stopping any pending blink. On phones the chat area replaces the
     * footer, and the overlay buttons are loaded into mChatSliderBtn and mHands_hangUpBtn, so
     * later calls such as the blink in onChatEvent act on the button that is visible. On tablets
     * the shared side panel is opened only if it is not open yet. In both cases the chat block is
     * shown, the soft keyboard is requested, and the dialpad is marked hidden.
     */
    private void showChat(){
        if (mBlinkOnChatInput != null) {
            mBlinkOnChatInput.stop();
            mChatSliderBtn.setBackgroundResource(R.drawable.shape_rounded_videocall_chat_slider_btn);
        }
        if (!isTablet) {
            mChatSlider.setVisibility(View.VISIBLE);
            mIncallFooterSlider.setVisibility(View.GONE);
            ((LinearLayout) mViewInCallVideo.findViewById(R.id.linearLayout_container_listview_chat))
                    .setBackgroundColor(Color.parseColor("#"+Long.toHexString(mChatBackground)));
            mViewInCallVideo.findViewById(R.id.linearLayout_container_listview_chat)
                    .setVisibility(View.VISIBLE);
            mViewInCallVideo.findViewById(R.id.chat_local_realtime_container).setVisibility(View.VISIBLE);

            mViewInCallVideo.findViewById(R.id.call_incall_video_keypad_slider_background).setVisibility(View.GONE);
            mHands_hangUpBtn = (Button)  mViewInCallVideo.findViewById(R.id.widget_videocall_footer_button_hang_up_overlayed);
            mChatSliderBtn = (Button)mViewInCallVideo.findViewById(R.id.incall_video_chatslider_rounded_btn_overlayed);

            // The overlay button closes the chat when it is shown, or swaps the dialpad for the
            // chat. When neither is shown, it does nothing.
            mChatSliderBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isChatDisplayed) {
                        hideChat();
                    }else if (isDialpadDisplayed) {
                        hideDialpad();
                        showChat();
                    }
                }
            });

            mHands_hangUpBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mController.hangUpCall();
                }
            });
        }else{
            // isTablet is already true in this branch, so only the open check matters: a second
            // call does not replay the opener animation.
            if (!mIsChatSliderOpened && isTablet) {
                makePlaceForChatOrDialpad(); //Chat and Dialpad have both the same layout size
            }
        }
        mViewInCallVideo.findViewById(R.id.view_call_incall_chat_slider).setVisibility(View.VISIBLE);
        mChatManager.showKeypad();
        isChatDisplayed=true;
        isDialpadDisplayed=false;
    }

    /**
     * Points mChatSliderBtn back at the footer button first. On phones the footer comes back. On
     * tablets the panel is closed only when the dialpad is not shown; otherwise the dialpad is
     * shown in the same panel. The keyboard is then hidden and the chat flag cleared.
     */
    private void hideChat(){
        mChatSliderBtn = (Button) mViewInCallVideo.findViewById(R.id.incall_video_chatslider_rounded_btn);
        if (!isTablet) {
            mChatSlider.setVisibility(View.GONE);
            mIncallFooterSlider.setVisibility(View.VISIBLE);
        }else{
            if (!isDialpadDisplayed && isTablet) {
                removePlaceForChatOrDialpad(); //Chat and Dialpad have both the same layout size
            }else{
                showDialpad();
            }
        }
        mChatManager.hideKeypad();
        isChatDisplayed=false;
    }

    /**
     * On phones the keypad background covers the footer, and the keypad-overlay buttons are loaded
     * with the same swap logic as in showChat. On tablets the side panel opens if it is closed. In
     * both cases the keypad slides in, the chat block and its keyboard are hidden, and the flags
     * mark the dialpad as the one shown.
     */
    private void showDialpad(){
        if (!isTablet) {
            mViewInCallVideo.findViewById(R.id.call_incall_video_keypad_slider_background).setVisibility(View.VISIBLE);
            mHands_hangUpBtn = (Button)  mViewInCallVideo.findViewById(R.id.widget_videocall_footer_button_hang_up_overlayed_keypad);
            mChatSliderBtn = (Button)mViewInCallVideo.findViewById(R.id.incall_video_chatslider_rounded_btn_overlayed_keypad);
            mIncallFooterSlider.setVisibility(View.GONE);

            mChatSliderBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isChatDisplayed) {
                        hideChat();
                    }else if (isDialpadDisplayed) {
                        hideDialpad();
                        showChat();
                    }
                }
            });
            mHands_hangUpBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mController.hangUpCall();
                }
            });
        }

        if (!mIsChatSliderOpened && isTablet) {
            makePlaceForChatOrDialpad(); //Chat and Dialpad have both the same layout size
        }

        mKeypadSlider.setVisibility(View.VISIBLE);
        mKeypadSlider.startAnimation(mKeypadAnimation.getOpener());
        mViewInCallVideo.findViewById(R.id.view_call_incall_chat_slider).setVisibility(View.GONE);
        mChatManager.hideKeypad();
        isDialpadDisplayed=true;
        isChatDisplayed=false;

    }

    /**
     * On phones only the keypad background is hidden and the footer restored. On tablets the
     * keypad slides out; if the chat was marked shown, the chat block and keyboard come back, and
     * otherwise the panel is removed. The dialpad flag is cleared in both cases.
     */
    private void hideDialpad(){

        if (!isTablet) {
            mViewInCallVideo.findViewById(R.id.call_incall_video_keypad_slider_background).setVisibility(View.GONE);
            mIncallFooterSlider.setVisibility(View.VISIBLE);
        }else{
            mKeypadSlider.setVisibility(View.GONE);
            mKeypadSlider.startAnimation(mKeypadAnimation.getCloser());

            // If a chat was opened return to it, otherwise remove the place
            if (isChatDisplayed) {
                mViewInCallVideo.findViewById(R.id.view_call_incall_chat_slider).setVisibility(View.VISIBLE);
                mChatManager.showKeypad();
            }else{
                if (isTablet) {
                    removePlaceForChatOrDialpad();
                }
            }
        }
        isDialpadDisplayed=false;
    }

    /**
     * Opens the tablet side panel shared by chat and dialpad. The footer is hidden, the panel and
     * its hangup-and-chat overlay are shown and animated, the overlay buttons are loaded into the
     * button fields, and the left video area is narrowed by the panel width. It then sets
     * mIsChatSliderOpened, which callers test to avoid a second opening.
     */
    private void makePlaceForChatOrDialpad() {

        mIncallFooterSlider.setVisibility(View.GONE);
        mChatSlider.setVisibility(View.VISIBLE);
        mChatSlider.startAnimation(mChatAnimation.getOpener());

        View incall_video_hangup = mViewInCallVideo.findViewById(R.id.incall_video_chat_slider_hangup_and_chat_button_layout);
        incall_video_hangup.setVisibility(View.VISIBLE);
        // Adjust the place used in connection with the chat elements

        mHands_hangUpBtn = (Button)  mViewInCallVideo.findViewById(R.id.widget_videocall_footer_button_hang_up_overlayed);
        mChatSliderBtn = (Button)mViewInCallVideo.findViewById(R.id.incall_video_chatslider_rounded_btn_overlayed);

        mChatSliderBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks need the panel to be open, so a press after the panel has closed
                // does nothing.
                if (mIsChatSliderOpened && isChatDisplayed) {
                    hideChat();
                }else if (mIsChatSliderOpened && isDialpadDisplayed) {
                    hideDialpad();
                    showChat();
                }
            }
        });

        mHands_hangUpBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.hangUpCall();
            }
        });

        //When the Chat slider is open, the others hide.
        mIncallFooterSlider.startAnimation(mDefaultButtonsBottomLeftAnimation.getCloser());
        incall_video_hangup.startAnimation(mChatAnimation.getOpener());

        int screenWidth = DrawableUtils.getScreenWidth(mModel.getMainContext());
        //Modify the Linear layout to resize it to a minimum width
        LayoutParams lllp = mChatSlider.getLayoutParams();
        // The panel takes 35 percent of the screen width. For a width of 1280, 1280 * 35 = 44800,
        // and dividing by 100 gives 448, which getSizeInPx converts before it becomes the panel
        // width.
        double percentage = Math.ceil(((screenWidth * 35)/100));
        lllp.width = DrawableUtils.getSizeInPx(mModel.getMainContext(), percentage);
        mChatSlider.setLayoutParams(lllp);

        //Adjust the children layout size to the new layout
        RelativeLayout.LayoutParams rellp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // The left area gets an end margin equal to the panel width, so it does not sit under the
        // panel. In left-to-right layouts the right margin is used. Otherwise the margins are
        // cleared and setMarginEnd is used, so the margin follows the layout direction.
        if (Engine.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR)
            rellp.setMargins(0, 0, DrawableUtils.getSizeInPx(mModel.getMainContext(), percentage), 0);
        else
        {
            rellp.setMargins(0, 0, 0, 0);
            rellp.setMarginEnd(DrawableUtils.getSizeInPx(mModel.getMainContext(), percentage));
        }

        mViewInCallVideo.findViewById(R.id.view_tablet_land_left).setLayoutParams(rellp);
        mIsChatSliderOpened=true;
    }

    /**
     * Reverses makePlaceForChatOrDialpad. It hides the panel and animates it out, shows the
     * footer, clears the open flag, removes the overlay and, on tablets, the left area's margin.
     * Finally both button fields point at the footer buttons again.
     */
    private void removePlaceForChatOrDialpad() {

        mChatSlider.setVisibility(View.GONE);
        mChatSlider.startAnimation(mChatAnimation.getCloser());
        mIncallFooterSlider.setVisibility(View.VISIBLE);
        mIsChatSliderOpened=false;

        RelativeLayout.LayoutParams rellp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        View incall_video_hangup = mViewInCallVideo.findViewById(R.id.incall_video_chat_slider_hangup_and_chat_button_layout);

        incall_video_hangup.setVisibility(View.GONE);

        if (isTablet) {
            rellp.setMargins(0, 0, 0, 0);
            View viewTabletLand = mViewInCallVideo.findViewById(R.id.view_tablet_land_left);
            // When the layout has no such left area, the margin reset is skipped.
            if(viewTabletLand != null)
                viewTabletLand.setLayoutParams(rellp);
        }
        
        mHands_hangUpBtn = (Button) mViewInCallVideo.findViewById(R.id.widget_videocall_footer_button_hang_up);
        mChatSliderBtn = (Button)mViewInCallVideo.findViewById(R.id.incall_video_chatslider_rounded_btn);
    }
    @Override
    public boolean hasMenu(){
    	return true;
    }

    /**
     * Syncs two toggles with the session. The hands-free toggle is checked when isAudioHPActivated
     * returns false, and the mic toggle is checked when the microphone is muted. Each toggle is
     * null-checked, since onDestroy nulls them.
     */
    private void updateHandsFreeSliderBtn()
    {
        if(mHands_FreeSliderBtn!=null)
        {
            boolean f=mModel.getAVSession().isAudioHPActivated();
            mHands_FreeSliderBtn.setChecked(!f);
        }
        if (mHands_micMuteSliderBtn != null)
        {
            boolean f = mModel.getAVSession().isMicrophoneMute();
            mHands_micMuteSliderBtn.setChecked(f);
        }
    }

    /**
     * Starts or stops sending local video and rebuilds the local preview, returning at once for
     * non-video calls. The controller is told first. The container is then emptied and
     * mLocalPreview cleared on every call, so after a stop there is no preview and seePreview only
     * logs. On start, the controller's preview view is moved into the container and kept in
     * mLocalPreview. The container ends up visible only when starting.
     */
    public void startStopVideo( boolean bStart ){
    	Log.d(TAG, "startStopVideo("+bStart+")");
    	
        if(!(mModel.getIsVideoCall())){
            return;
        }
        mController.setSendingVideo(bStart);

        if(mViewLocalVideoPreview != null){
            mViewLocalVideoPreview.removeAllViews();
            mLocalPreview = null;
            
            if(bStart){
            	mController.cancelBlankPacket();
                final View preview = mController.startVideoProducerPreview();
                if(preview != null){
                    // A View can have only one parent, and addView throws if the view still has
                    // one, so the preview is first detached from any earlier container.
                    final ViewParent pParent  = preview.getParent();
                    if(pParent!=null && pParent instanceof ViewGroup){
                        ((ViewGroup)pParent).removeView(preview);
                    }
                    // Z-order on top makes the local preview surface draw above the window instead
                    // of behind it, so it stays visible over the remote video area.
                    if(preview instanceof SurfaceView){
                        ((SurfaceView)preview).setZOrderOnTop(true);
                    }
                    mViewLocalVideoPreview.addView(preview);
                    mViewLocalVideoPreview.bringChildToFront(preview);
                    mLocalPreview = preview;
                }
                else{
                	Log.e(TAG, "startStopVideo:Av session not have local video preview!");
                 }
            }
            mLocal_video_container.setBackgroundColor(mModel.getMainContext().getResources().getColor(R.color.transparent));
            mViewLocalVideoPreview.setVisibility(bStart ? View.VISIBLE : View.GONE);
        }
        else{
        	Log.e(TAG, "startStopVideo:No local video preview!");
        }
    }


    private void hideLoopback(){
        if(!(mModel.getIsVideoCall())){
            return;
        }
        
        if(mViewLocalVideoPreview != null){
            mViewLocalVideoPreview.removeAllViews();
            mLocal_video_container.setVisibility(View.GONE);
            mViewLocalVideoPreview.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the remote video view from startVideoConsumerPreview into its container. The container
     * is cleared first and the view is detached from any previous parent. A null view is only
     * logged, and the container then stays empty.
     */
    private void loadVideoPreview(){
        mViewRemoteVideo.removeAllViews();
        final View preview = mController.startVideoConsumerPreview();

        if(preview != null){
            final ViewParent pParent = preview.getParent();
            if(pParent!=null && pParent instanceof ViewGroup){
            	
                ((ViewGroup)pParent).removeView(preview);
            }
            mViewRemoteVideo.addView(preview);
        }
        else{
        	Log.d(TAG," loadVideoPreview:No remote preview !");
        }
    }
    
    /**
     * Opens or closes the muter bar according to the flag, setting visibility before the
     * animation, and then flips the flag. It is called from the MENU key and from the delayed tap
     * action.
     */
    private void slideMuterMenu(){
    	Log.d(TAG, "flipScrollMenu"+(mIsmMuterSliderClosed));
        if(mIsmMuterSliderClosed){
            mMuterSlider.setVisibility(View.VISIBLE);
            mMuterSlider.startAnimation(mMuterAnimation.getOpener());
        }else{
            mMuterSlider.setVisibility(View.GONE);
            mMuterSlider.startAnimation(mMuterAnimation.getCloser());
        }
        mIsmMuterSliderClosed=!mIsmMuterSliderClosed ;
    }


    //Play Sound
    void playClickPhoto(){
        Log.d(TAG, "playClickPhoto start.");

        final AudioManager audioManager = NgnApplication.getAudioManager();
        final int initVolume = (mClickInitVolume >= 0) ? mClickInitVolume : audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mClickInitVolume = initVolume;
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // The music stream is set to half its maximum for the click; with a maximum of 15 that is
        // 7. The original level is restored when playback completes or fails.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);

        MediaPlayer player = MediaPlayer.create(mModel.getMainContext(), R.raw.click_photo);
        // MediaPlayer.create returns null when the sound cannot be prepared. In that case the
        // volume is restored at once and the cache cleared.
        if (player == null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, initVolume, 0);
            mClickInitVolume = -1;
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                Log.d(TAG, "playClickPhoto end.");
                // The player is released and the volume restored once playback completes. With no
                // error listener, MediaPlayer also calls this when playback fails.
                mp.release();
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, initVolume, 0);
                mClickInitVolume = -1;
            }
        });

        player.start();
    }

    @Override
    public void seePreview(boolean bVisible){
    	Log.d(TAG, "seePreview("+bVisible+")");
        if(!(mModel.getIsVideoCall())){
            return;
        }
    	if(mViewLocalVideoPreview != null && mLocalPreview != null){
        	mLocalPreview.setVisibility(bVisible ? View.VISIBLE : View.INVISIBLE);
        }
    	else{
    		Log.e(TAG, "seePreview::No local video preview!");
        }
    }
    @Override
    public void onChatEvent(int eventType){
        if (mChatManager != null) {
            if (!mIsChatSliderOpened) //If not open, blink chat slider
            {
                if (mModel.getRemoteRTT().length() > 0 && !isChatDisplayed) {
                    mChatSliderBtn.setBackgroundResource(R.drawable.anim_incall_chaticon_rounded_blink);
                    mBlinkOnChatInput = (AnimationDrawable) mChatSliderBtn.getBackground();
                    // The background just set is the blink animation. It is started only when not
                    // already running, so repeated events do not restart it.
                    if(!mBlinkOnChatInput.isRunning())
                        mBlinkOnChatInput.start();
                }
            }
            mChatManager.onChatEvent(eventType);
        }
    }
    @Override
    public void onOrientationChanged(int newScreenOrientation, int newTerminalOrientation){
        // Exceptions from the base handling are logged and stacked-traced, so a failed orientation
        // update does not propagate to the caller.
        try {
            super.onOrientationChanged(newScreenOrientation,newTerminalOrientation);
        } catch (Exception e) {
            Log.d(TAG, "Received Screen Orientation  failed :" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void OnSignalLevel(final long level,NgnSignalLevelEventTypes evenType){

        if (!mConfigurationService.getBoolean("IVES_HIDE_SOUND_METER.", false)) {
            switch (evenType) {
                case SIGNAL_LEVEL_REMOTE:

                    final ProgressBarAnimation animRemote = new AnimationIvesUtils().new ProgressBarAnimation(mRemoteProgressBar, mPreviousRemoteSignalLevel, level);
                    mPreviousRemoteSignalLevel = level;
                    animRemote.setDuration(100);
                    mController.runOnUiThread(new Runnable() {
                        public void run() {
                            mRemoteProgressBar.startAnimation(animRemote);
                        }
                    });
                    break;

                case SIGNAL_LEVEL_LOCAL:
                    final ProgressBarAnimation animLocal = new AnimationIvesUtils().new ProgressBarAnimation(mLocalProgressBar, mPreviousLocalSignalLevel, level);
                    mPreviousLocalSignalLevel = level;
                    animLocal.setDuration(100);
                    mController.runOnUiThread(new Runnable() {
                        public void run() {
                            mLocalProgressBar.startAnimation(animLocal);
                        }
                    });
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void updateView(){
        updateHandsFreeSliderBtn();
    }
    @Override
    public void notifyBell(){
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_BACK && isChatDisplayed){
            hideChat();
    	}
        if(keyCode == KeyEvent.KEYCODE_MENU){
            slideMuterMenu();
    	}
    	return false;
    }
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        mHands_hangUpBtn.setOnClickListener(null);
        mHands_hangUpBtn.destroyDrawingCache();
        mHands_hangUpBtn.setBackground(null);
        mHands_FreeSliderBtn.setOnClickListener(null);
        mHands_FreeSliderBtn.destroyDrawingCache();
        mHands_FreeSliderBtn.setBackground(null);
        mHands_micMuteSliderBtn.setOnClickListener(null);
        mHands_micMuteSliderBtn.destroyDrawingCache();
        mHands_micMuteSliderBtn.setBackground(null);
        mHands_camMuteSliderBtn.setOnClickListener(null);
        mHands_camMuteSliderBtn.destroyDrawingCache();
        mHands_camMuteSliderBtn.setBackground(null);
        mHands_camSwitcheSliderBtn.setOnClickListener(null);
        mHands_camSwitcheSliderBtn.destroyDrawingCache();
        mHands_camSwitcheSliderBtn.setBackground(null);
        mHands_fullScreenSliderBtn.setOnClickListener(null);
        mHands_fullScreenSliderBtn.destroyDrawingCache();
        mHands_fullScreenSliderBtn.setBackground(null);
        mHands_takePictureBtn.setOnClickListener(null);
        mHands_takePictureBtn.destroyDrawingCache();
        mHands_takePictureBtn.setBackground(null);
        unbindDrawables(mViewInCallVideo.findViewById(R.id.call_incall_video_mute_slider));
        ((ViewGroup) mViewInCallVideo).removeAllViews();
        mViewInCallVideo = null;
        mViewLocalVideoPreview = null;
        mViewRemoteVideo = null;
        mLocal_video_container = null;
        mChatSliderBtn = null;
        mChatManager = null;
        mChatSlider = null;
        mKeypadSlider = null;
        mIncallFooterSlider = null;
        mKeypadAnimation = null;
        mChatAnimation = null ;
        mHands_FreeSliderBtn = null;
        mHands_micMuteSliderBtn = null;
        mHands_camMuteSliderBtn = null;
        mHands_camSwitcheSliderBtn = null;
        mHands_fullScreenSliderBtn = null;
        mHands_keypadSliderBtn = null;
        mHands_takePictureBtn = null;
        mHands_hangUpBtn = null;
        mMuterSlider = null;
        mMuterAnimation=null ;
        mChronoDisplay=null ;
        mDefaultButtonsBottomLeftAnimation =null ;
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Walks the tree depth first. It clears each background's callback, so the drawable no longer
     * refers to its view, and then removes each group's children. AdapterView subtrees are skipped
     * entirely, because AdapterView throws UnsupportedOperationException from removeAllViews.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(TAG, "onTouchEvent event:  " + event);
    	//do nothing if not option is valid !
    	if (mMuterAnimationValid == false || mViewLocalVideoPreview == null || mLocal_video_container == null) return true;  
        int actualX=(int)event.getRawX();
        int actualY=(int)event.getRawY();

        // Gap since the previous event of any kind. It decides whether moves belong to one gesture
        // and whether the tap count starts over.
        long difTime=event.getEventTime()-mLastEvtime;
        mLastEvtime=event.getEventTime();

        // getLocationOnScreen gives the preview's top-left corner in screen coordinates, which can
        // be compared with the raw touch points. getRight and getBottom, in contrast, are in the
        // parent's coordinates.
        int viewSize[] = new int[2];
        mViewLocalVideoPreview.getLocationOnScreen(viewSize);
        int endX=mViewLocalVideoPreview.getRight();
        int endY=mViewLocalVideoPreview.getBottom();
        Log.d(TAG, "onTouchEvent mViewLocalVideoPreview touch["+actualX+","+actualY+"]  action["+event.getAction()+"] time["+difTime+"] move["+mMove+"] EventByClick["+mEventByClick+"]");

        switch (event.getAction()) {
	        case MotionEvent.ACTION_MOVE:
	            if (!mMove) {
	            	// The first move of a gesture records its point and counts once. A move within
	            	// 800 ms of the last event counts again, so a quick first move already reaches
	            	// 2. A slower move resets the tap count and cancels any pending tick.
	            	if (mEventByClick == 0) {
	            		mClickX= actualX;
	            		mClickY = actualY;
	            		mEventByClick++;
	            	}
	                if(difTime < EVENT_CLICK_TIME_MAX){
		                mEventByClick++;
	            	}
	                else{
                        mClickCount = 0;
	            		mTimerTick.removeCallbacks(mTimerTaskTick);
	                }
	            }      
	            else {
                    // While dragging, the count restarts on each move; the drag continues because
                    // mMove stays true.
                    mEventByClick = 0;
	            }
	            
	            // a drag only starts when the first touch was on the preview
	            if (!mMove) {
                  	// Before a drag starts, it needs two counted moves and a first point strictly
                  	// inside the preview bounds.
                  	if (mEventByClick < EVENT_CLICK_EQUAL_MOVE) {
                        return true;
                  	}
                  	if (!(mClickX>viewSize[0] && mClickX<viewSize[0]+mViewLocalVideoPreview.getWidth())) {
                        return true;
                  	}
                  	if (!(mClickY>viewSize[1] && mClickY<viewSize[1]+mViewLocalVideoPreview.getHeight())) {
                        return true;
                  	}
                }
                // The preview is placed so the touch sits near its middle. For example, a touch at
                // (600, 400) with right 320 and bottom 240 gives position (440, 280).
                int posX = actualX - endX/2;
                int posY = actualY - endY/2;
                Log.d(TAG, String.format("onTouchEvent onMove on preview touch[%d , %d]  " , posX,posY));
                mController.setPreviewPos(posX, posY);
                mMove = true;

	            break;

	        // There is no break here: after a possible reset of the tap count, a down event runs
	        // the same tap handling as an up event.
	        case MotionEvent.ACTION_DOWN:
	            if(difTime>EVENT_CLICK_TIME_MAX){
                    mClickCount = 0;
	            }
	            
	        case MotionEvent.ACTION_UP:
	        	// Outside a drag, a point inside the preview is only logged, and a point elsewhere
	        	// schedules the 500 ms tick when the count is zero; both cases add to mClickCount.
	        	// Example: one tap outside is a down and an up, so the count reaches 2 and the
	        	// tick slides the muter bar. A second tap within 500 ms brings the count to 4, and
	        	// the tick toggles full screen instead.
	        	if (!mMove) {
	        		//verification click on preview
	        		if (actualX>viewSize[0] && actualX<viewSize[0]+mViewLocalVideoPreview.getWidth()
	        				&& actualY>viewSize[1] && actualY<viewSize[1]+mViewLocalVideoPreview.getHeight()) {
	        			Log.d(TAG, "onTouchEvent manag by preview ");
	        		}
	        		else{
	                    Log.d(TAG, "onTouchEvent : slider count "+mClickCount);
                        if (mClickCount==0) {
                            mTimerTick.postDelayed(mTimerTaskTick,500);
	                    }
                    }
                    mClickCount++;
				}
	        	// Every down or up ends any drag and restarts the move count.
	        	mMove = false;
                mEventByClick = 0;
	            break;
        }
        return true;
    }
    /**
     * Runs 500 ms after the first counted tap and does its work on the UI thread. Fewer than three
     * counted events slide the muter bar, and three or more toggle full screen. The count is reset
     * in every case, even when the session or the views are gone.
     */
    private Runnable mTimerTaskTick = new Runnable() {
    	@Override
    	public void run() {
            Log.d(TAG, "mTimerTaskTick run :"+mClickCount);
            mController.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mModel.getAVSession() != null && mMuterAnimationValid) {
            		if (mViewLocalVideoPreview != null && mLocal_video_container != null) {
                        if (mClickCount < 3) {
                            slideMuterMenu() ;
                        }
                        else{
                            mModel.getAVSession().toggleFullScreen();
                        }
            		}
            	}
                mClickCount = 0;
            }});
    	}
    };
    /**
     * Handler() binds to the looper of the thread that builds this view, and postDelayed runs
     * mTimerTaskTick there.
     */
    private final Handler mTimerTick = new Handler();

    @Override
    public void UnloadInCallView() {
        mChatManager.hideKeypad();

    	mMuterAnimationValid = false; // invalidate muter slider
    }
    @Override
    public void loadInCallView() {
        Log.d(TAG, "loadInCallVideoView() video:"+mModel.getAVSession().isSendingVideo());
        mMuterAnimationValid = true; // validate muter slider
        mPictureAutorised= 	(mModel.getConfigurationService().getBoolean("SU_MODE.", false)) ||
                (mModel.getConfigurationService().getBoolean("TAKE_PICTURE.", false));
        // The camera toggle is checked when video is not being sent.
        mHands_camMuteSliderBtn.setChecked(!mModel.getAVSession().isSendingVideo());
        mHands_fullScreenSliderBtn.setChecked(mModel.getAVSession().isFullScreen());
        mHands_takePictureBtn.setVisibility(mPictureAutorised ? View.VISIBLE : View.GONE);
        NgnMediaType mediaType = mModel.getAVSession().getMediaType();
        Log.d(TAG, "loadInCallVideoView mediaType: " + mediaType);
        if (!(mediaType==NgnMediaType.AudioVideoT140 || mediaType==NgnMediaType.VideoT140 || mediaType==NgnMediaType.AudioT140) ) {
            mChatSliderBtn.setVisibility(View.GONE); // no chat without T140
        }
        loadVideoPreview();
        startStopVideo(mModel.getAVSession().isSendingVideo());
        hideChat();
        mModel.getMainLayout().removeAllViews();
        mChatManager.refresh();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mModel.getMainLayout().addView(mViewInCallVideo, lp);
        // A remote URI of exactly 9999 opens the dialpad at once; a null URI skips this check.
        if (mModel.getRemoteURI() != null && mModel.getRemoteURI().equals("9999"))
            showDialpad();
        mController.StartHP();
        if (mediaType == NgnMediaType.VideoT140) {
                mController.MuteMic();
                mModel.getAVSession().toggleSpeakerphone();
        if (isTablet) mController.MuteHP();
        mHands_micMuteSliderBtn.setChecked(true);
        mHands_FreeSliderBtn.setChecked(true);
        }
        Log.d(TAG,"Competence sur l'ecran d'appel : " + mConfigurationService.getBoolean("settings_vco_activation", false));
    }
    @Override
    public boolean createOptionsMenu(Menu menu) {
    	if (mModel.getAVSession()==null)
    		return true;
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (mModel.getAVSession()==null)
    		return true;
        switch (item.getItemId()) {
            case MENU_HANGUP:{
                mController.hangUpCall();
                break;
            }
            case MENU_PICKUP:{
            	if (mModel.getAVSession().getState() == InviteState.INCALL){
            		mController.toggleCamera();
                }else {
                	mController.acceptCall();
                }
                break;
            }
            case MENU_HOLD_RESUME :{
            	if(mModel.getAVSession().isLocalHeld())
            		mController.resumeCall();
                else
            		mController.holdCall();
                break;
            }
            case MENU_SEND_STOP_VIDEO :{
            	 startStopVideo(!mModel.getAVSession().isSendingVideo());
                break;
            }
            case MENU_SHARE_CONTENT :{
                Intent contentSelectionIntent = new Intent();
                contentSelectionIntent.setType("*/*").addCategory(Intent.CATEGORY_OPENABLE).setAction(Intent.ACTION_GET_CONTENT);
                mModel.getMainActivity().startActivityForResult(Intent.createChooser(contentSelectionIntent, "Select content"), 
                			mModel.getSelectContent());
                break;
            }
            case MENU_MAKE_PICTURE:{
            	mController.makePicture(null);
            	break;
            }
            case MENU_SPEAKER:{
            	mModel.getAVSession().toggleSpeakerphone();
                break;
            }
            
        }
        return true;
    }

    @Override
    public void onTimerEvent() {
        if(mChronoDisplay != null) {
            mChronoDisplay.setText(mModel.getCallTimer());
        }
    }

    /**
     * Links the local real-time text field and the history list to the controller. Each text
     * change goes to mController.onTextChanged, Enter sends a T.140 CR LF, and refresh rebuilds
     * the history from mModel.getHistoryRTT. Programmatic text changes are preceded by
     * setIgnoreTextChange(true), because setText also fires onTextChanged.
     */
    public class ChatManager implements TextWatcher {
        private View mView = null;
        private boolean         mNeedClear = false;

        private InputMethodManager mKeyboardManager = null;
        private EditText mLocalRtEditText = null;
        private ScreenChatAdapter mAdapter = null;
        private ListView mLvHistoy = null;
        private float mFontSize;


        public ChatManager(View mainView) {
            mView = mainView;

            mKeyboardManager = (InputMethodManager) mModel.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The font size comes from configuration, with 14 as the default. The input field uses
            // 1.25 times that size, which is 17.5 by default.
            mFontSize = mConfigurationService.getFloat("IVES_TCHAT_FONT_SIZE.", 14);

            mLocalRtEditText = (EditText) mView.findViewById(R.id.chat_local_realtime_text);
            mLocalRtEditText.setTextSize((float) (mFontSize * 1.25));

            mLvHistoy = (ListView)mView.findViewById(R.id.screen_chat_listView);

            mLocalRtEditText.addTextChangedListener(this);
            mLocalRtEditText.setMovementMethod(new ScrollingMovementMethod());
            mLocalRtEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Every key-up is consumed, so only key-down events reach the checks below.
                    // Enter on key-down sends the line and is consumed as well, so the field does
                    // not handle that key itself.
                    if(event.getAction() == KeyEvent.ACTION_UP) {
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        sendMessage();
                        Log.d(TAG, "[t140/ChatManager] onKey Carriage Return typed.");
                        if (mLocalRtEditText.hasFocus())
                            mLocalRtEditText.moveCursorToVisibleOffset();
                        return true;
                    }
                    return false;
                }
            });

            // The long click is consumed, so the field's own long-press handling does not run.
            mLocalRtEditText.setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
        }

        /**Send a message composed in the local editText.
         * This method will reset the local editText then notify the controller
         * a user message have been composed.*/
        private boolean sendMessage(){
            // Order matters: the ignore flag is set before the field is cleared, because that
            // setText fires onTextChanged. The CR LF is sent afterwards, and then the history is
            // redrawn. The key listener does not use the false result.
            mController.setIgnoreTextChange(true);
            mLocalRtEditText.setText(NgnStringUtils.emptyValue());
            mController.sendT140Data(tmedia_t140_data_type_t.tmedia_t140_data_type_cr_lf);
            refresh();

            return false;
        }


        @Override
        public void onTextChanged(CharSequence p_charSeq, int p_start, int p_before, int p_count) {
            mController.onTextChanged(p_charSeq, p_start, p_before, p_count);
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if(mNeedClear){
                editable.clear();
                mNeedClear = false;
            }
        }

        private void onChatEvent(int eventType) {
            Log.v(TAG, "[t140/onChatEvent]\u00a0onChatEvent received Chat line [" + eventType + "] ");
            // bit 1: the local line has to be shown again
            if( 0 != (eventType & ScreenInCallModel.CHAT_TYPE_LOCAL)){
                mController.setIgnoreTextChange(true);
                mLocalRtEditText.setText(mModel.getLocalRTT());
            }
            refresh();
        }

        public void showKeypad() {
            // Focus is requested first so that the implicit keyboard request applies to this
            // field.
            mLocalRtEditText.requestFocus();
            mKeyboardManager.showSoftInput(mLocalRtEditText, InputMethodManager.SHOW_IMPLICIT);

        }
        public void hideKeypad() {
            // Any failure is only logged, so closing the chat still continues.
            try {
                mKeyboardManager.hideSoftInputFromWindow(mLocalRtEditText.getWindowToken(),0);
            } catch (Exception e) {
                Log.e(TAG, "[t140/ChatManager] error hideKeypad "+e.getMessage());
            }
        }
        /**
         * Builds a new adapter over the model's current history on each call, so the list shows
         * exactly what the model holds. Transcript mode and selecting the last index keep the
         * newest line in view.
         */
        private void refresh(){
            ArrayList<String> newHistoryRTT = mModel.getHistoryRTT();
            mAdapter = new ScreenChatAdapter(mModel, newHistoryRTT);
            mLvHistoy.setAdapter(mAdapter);
            mLvHistoy.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            mLvHistoy.setStackFromBottom(false);
            mLvHistoy.setSelection(mAdapter.getCount() - 1);
        }
    };
}
