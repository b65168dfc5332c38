/*
 * Runs the screen for an audio call with a real-time text chat, built as one inflated layout that
 * is attached to the model's main layout. Typing in the compose field goes to the controller
 * through onTextChanged, and Enter sends a T.140 CR/LF and rebuilds the history list from the
 * model. The controller calls back into onChatEvent, OnSignalLevel, onTimerEvent and notifyBell to
 * redraw the history, the two sound meters, the call timer and the bell flash. Taps and horizontal
 * flings add to a shared counter, and a task run 500 ms after the first of them opens or closes
 * the side bar menu. loadInCallView attaches the view, and onDestroy nulls most fields, so no
 * other method may run after it.
 */
package org.fenvavia.imsdroid.Screens;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import fr.drasatra.djanah.R;

import java.util.ArrayList;

import org.fenvavia.imsdroid.Utils.AnimationIvesUtils;
import org.fenvavia.imsdroid.Utils.DrawableUtils;
import org.fenvavia.imsdroid.Utils.ScreenChatAdapter;
import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnSignalLevelEventTypes;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.tinyWRAP.tmedia_t140_data_type_t;

/**
 * Uses the mController and mModel fields that the superclass constructor sets from its arguments.
 */
public class ScreenInCallAudioTextView extends CScreenInCallView {
    private final static String TAG = ScreenInCallAudioTextView.class.getCanonicalName();
    /**
     * Made on the thread that builds this view, and only used to post mTimerTaskTick 500 ms after
     * the first counted tap.
     */
    private final Handler mTimerTick;
	private final INgnConfigurationService mConfigurationService;

	private View mViewInCallAudioText;
    private EditText mEtCompose;
	private ListView mLvHistoy;
	private Button mHands_hangUpBtn;
	private TextView mChronoDisplay;
	private ScreenChatAdapter mAdapter;
    private ImageView mIvAvatar;

	private LinearLayout mSideBarMenu = null;
	/**
	 * Starts true and is flipped by each slideBarMenu call, so it must always match the side bar's
	 * visibility.
	 */
	private boolean mIsmSideBarMenuClosed = true;
	private AnimationIvesUtils.MuterSliderAnimation mSideBarMenuAnimation = null;
	private boolean isTablet = false;
    /**
     * Counts taps and flings in the current 500 ms window; zero means no tick is pending, so only
     * the first event of a window posts mTimerTaskTick.
     */
    private int mClickCount = 0;
    /**
     * The compose field is drawn at 1.25 times this size, so the default of 14 gives 17.5.
     */
    private float mFontSize;
    private NgnMediaType mLocalPreferedMediaPresentation;
    private NgnMediaType mRemotePreferedMediaPresentation;

    private ToggleButton mSideBarMenuMicMuterBtn = null;
    private ToggleButton mSideBarMenuHandsFreeBtn = null;
    private ToggleButton mSIdeBarMenuKeypadBtn = null;
    /**
     * Set only by showDialpad and hideDialpad, and read to choose between them.
     */
    private boolean isDialpadDisplayed = false;
    private RelativeLayout mKeypadSlider = null;
    private AnimationIvesUtils.KeypadSliderAnimation mKeypadAnimation = null;

    private ProgressBar mRemoteProgressBar = null;
    private ProgressBar mLocalProgressBar = null;
    private RelativeLayout mRemoteProgressBarContainer = null;
    private RelativeLayout mLocalProgressBarContainer = null;
    /**
     * Each meter animation starts from the level stored here, so the bar moves from its last
     * reading instead of jumping up from zero.
     */
    private long mPreviousRemoteSignalLevel = 0;
    private long mPreviousLocalSignalLevel = 0;

    private GestureDetector mGestureDetector;
    private InputMethodManager mInputMethodManager;

    public ScreenInCallAudioTextView(ScreenInCallController controller, ScreenInCallModel model) {
        super(controller, model);
        mConfigurationService = NgnEngine.getInstance().getConfigurationService();
        mTimerTick = new Handler();
        // loadInCallView reads these same keys again, so changes made after construction apply
        // when the view is shown again.
        mFontSize = mConfigurationService.getFloat("IVES_TCHAT_FONT_SIZE.", 14);
        mLocalPreferedMediaPresentation = NgnMediaType.String2NgnMediaType(mConfigurationService.getString("IVES_LOCAL_PREFERRED_MEDIA_PRESENTATION." , "AudioVideoT140"));
        mRemotePreferedMediaPresentation = NgnMediaType.String2NgnMediaType(mConfigurationService.getString("IVES_REMOTE_PREFERRED_MEDIA_PRESENTATION." , "AudioVideoT140"));
        // Inflated without a parent; loadInCallView adds it to the main layout.
        mViewInCallAudioText = mModel.getInflater().inflate(R.layout.screen_chat_extended, null);
        mEtCompose = (EditText) mViewInCallAudioText.findViewById(R.id.screen_chat_extended_editText_compose);
        mChronoDisplay = (TextView) mViewInCallAudioText.findViewById(R.id.screen_chat_chronometer);
        mHands_hangUpBtn = (Button)  mViewInCallAudioText.findViewById(R.id.screen_chat_button_hang_up);
        mLvHistoy = (ListView) mViewInCallAudioText.findViewById(R.id.screen_chat_listView);

        mSideBarMenu = (LinearLayout) mViewInCallAudioText.findViewById(R.id.call_incall_audio_mute_slider);
        isTablet = mController.getmScreenService().isTablet(mModel.getMainContext());
        mSideBarMenuAnimation = new AnimationIvesUtils().new MuterSliderAnimation(mModel.getMainContext(), isTablet);

        // Adds a blank, clickable footer 75 dp high below the last history row; the dp value
        // becomes pixels through the display metrics, e.g. 150 px at a density of 2.
        final TextView text=new TextView(model.getMainContext());
        text.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,75, model.getMainContext().getResources().getDisplayMetrics()));
        text.setClickable(true);
        mLvHistoy.addFooterView(text);
        mGestureDetector = new GestureDetector(mModel.getMainContext(), new LearnGestureListener());
        // Returns true only when the gesture detector consumes the event, so touches it does not
        // use still scroll the list.
        mLvHistoy.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mGestureDetector.onTouchEvent(event)) {
                    return true;
                }
                return false;
            }
        });
        mSideBarMenu = (LinearLayout) mViewInCallAudioText.findViewById(R.id.call_incall_audio_mute_slider);
        isTablet = mController.getmScreenService().isTablet(mModel.getMainContext());
        mSideBarMenuAnimation = new AnimationIvesUtils().new MuterSliderAnimation(mModel.getMainContext(), isTablet);
        mSideBarMenuMicMuterBtn = (ToggleButton) mViewInCallAudioText.findViewById(R.id.mic_muter);
        mSideBarMenuHandsFreeBtn = (ToggleButton) mViewInCallAudioText.findViewById(R.id.hands_muter);
        mSIdeBarMenuKeypadBtn = (ToggleButton) mViewInCallAudioText.findViewById(R.id.keypad_switcher);
        mKeypadSlider = (RelativeLayout) mViewInCallAudioText.findViewById(R.id.call_incall_text_keypad_container);
        mKeypadAnimation = new AnimationIvesUtils().new KeypadSliderAnimation(mModel.getMainContext(), isTablet);
        super.loadKeyboard(mViewInCallAudioText);
        LoadSlider();
        mInputMethodManager = (InputMethodManager) mModel.getSystemService(Context.INPUT_METHOD_SERVICE);
        mEtCompose.setTextSize((float)(mFontSize * 1.25));
        mHands_hangUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.hangUpCall();
            }

        });

        // Each programmatic setText in this class comes after
        // mController.setIgnoreTextChange(true), and that edit also reaches this watcher, just
        // like typed text.
        mEtCompose.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                mController.onTextChanged(s, start, before, count);
            }
        });
        // On press or release the field takes focus and any open dialpad closes; returning false
        // lets the EditText still place the cursor and handle the touch.
        mEtCompose.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(TAG, "setOnTouchListener event:  " + event);
                final int action = event.getAction();
                if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    if(isDialpadDisplayed) {
                        hideDialpad();
                    }
                }
                return false;
            }
        });
        mEtCompose.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Every key release is consumed, so Enter sends only once, on its press; other
                // keys return false on press and reach the EditText.
                if(event.getAction() == KeyEvent.ACTION_UP)
                    return true;	// valid event
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    sendMessage();
                    Log.d(TAG, "[t140/ChatManager] onKey Carriage Return typed.");
                    return true;
                }
                return false;
            }
        });

        mRemoteProgressBar = (ProgressBar) mViewInCallAudioText.findViewById(R.id.sound_progressbar_remote);
        mLocalProgressBar = (ProgressBar) mViewInCallAudioText.findViewById(R.id.sound_progressbar_local);
        mRemoteProgressBarContainer = (RelativeLayout) mViewInCallAudioText.findViewById(R.id.sound_progressbar_remote_container);
        mLocalProgressBarContainer = (RelativeLayout) mViewInCallAudioText.findViewById(R.id.sound_progressbar_local_container);

        // OnSignalLevel checks this same flag on each event, so hidden meters also get no
        // animations.
        if (!mConfigurationService.getBoolean("IVES_HIDE_SOUND_METER.", false)) {
            mRemoteProgressBarContainer.setVisibility(View.VISIBLE);
            mLocalProgressBarContainer.setVisibility(View.VISIBLE);
            mPreviousRemoteSignalLevel = 0;
            mPreviousLocalSignalLevel = 0;
        } else {
            mRemoteProgressBarContainer.setVisibility(View.GONE);
            mLocalProgressBarContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the side bar buttons; the keypad button picks showDialpad or hideDialpad from
     * isDialpadDisplayed, and the hang-up listener set here is replaced by the one set later in
     * the constructor, which also hangs up.
     */
    private void LoadSlider() {
        mSIdeBarMenuKeypadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isDialpadDisplayed) {
                    showDialpad();
                } else {
                    hideDialpad();
                }
            }
        });



        mHands_hangUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.hangUpCall();

            }
        });

        mSideBarMenuHandsFreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the speakerphone directly on the model's current audio/video session
                // rather than through the controller.
                mModel.getAVSession().toggleSpeakerphone();
            }
        });

        mSideBarMenuMicMuterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mController.toggleMic();
            }
        });
    }

    /**
     * Clears the compose field with text changes ignored, sends a CR/LF, then redraws the history;
     * it always returns false, and onKey returns true on its own.
     */
    private boolean sendMessage() {
        mController.setIgnoreTextChange(true);
        mEtCompose.setText(NgnStringUtils.emptyValue());
        mController.sendT140Data(tmedia_t140_data_type_t.tmedia_t140_data_type_cr_lf);
        refresh();
        return false;
    }


    /**
     * Builds a new adapter over the model's history on each call, then jumps to the last row: with
     * 5 history lines, setSelection(4).
     */
    private void refresh()
    {
        ArrayList<String> historyRTT = mModel.getHistoryRTT();
        mAdapter = new ScreenChatAdapter(mModel, historyRTT);
        mLvHistoy.setAdapter(mAdapter);
        mLvHistoy.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mLvHistoy.setStackFromBottom(false);

        mLvHistoy.setSelection(mAdapter.getCount() - 1);
    }

    @Override
    public void onChatEvent(int eventType){
        Log.v(TAG, "[t140/onChatEvent]" + (char)0x00A0 + "onChatEvent received Chat line [" + eventType + "] ");
        // Only the low bit of eventType decides whether the compose field is reloaded from
        // mModel.getLocalRTT(). An odd eventType such as 3 reloads it; an even eventType only redraws the
        // history.
        if ((eventType & ScreenInCallModel.CHAT_TYPE_LOCAL) != 0){
            mController.setIgnoreTextChange(true);
            mEtCompose.setText(mModel.getLocalRTT());
        }
        refresh();
    }

    @Override
    public void OnSignalLevel(long mLevel, NgnSignalLevelEventTypes eventType) {
        if (!mConfigurationService.getBoolean("IVES_HIDE_SOUND_METER.", false)) {
            switch(eventType) {
                case SIGNAL_LEVEL_REMOTE:
                    final AnimationIvesUtils.ProgressBarAnimation animRemote = new AnimationIvesUtils().new ProgressBarAnimation(mRemoteProgressBar , mPreviousRemoteSignalLevel, mLevel);
                    mPreviousRemoteSignalLevel = mLevel;
                    animRemote.setDuration(100);
                    mController.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRemoteProgressBar.startAnimation(animRemote);

                        }
                    });
                    break;
                case SIGNAL_LEVEL_LOCAL:
                    final AnimationIvesUtils.ProgressBarAnimation animLocal = new AnimationIvesUtils().new ProgressBarAnimation(mLocalProgressBar , mPreviousLocalSignalLevel, mLevel);
                    mPreviousLocalSignalLevel = mLevel;
                    animLocal.setDuration(100);
                    mController.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLocalProgressBar.startAnimation(animLocal);

                        }
                    });
            }
        }
    }

    @Override
    public void UnloadInCallView() {

    }
    @Override
    public void loadInCallView() {

        mFontSize = mConfigurationService.getFloat("IVES_TCHAT_FONT_SIZE.", 14);
        mLocalPreferedMediaPresentation = NgnMediaType.String2NgnMediaType(mConfigurationService.getString("IVES_LOCAL_PREFERRED_MEDIA_PRESENTATION." , "AudioVideoT140"));
        mRemotePreferedMediaPresentation = NgnMediaType.String2NgnMediaType(mConfigurationService.getString("IVES_REMOTE_PREFERRED_MEDIA_PRESENTATION." , "AudioVideoT140"));
        mEtCompose.setTextSize((float)(mFontSize * 1.25));
        mModel.getMainLayout().removeAllViews();
        refresh();
        mController.setIgnoreTextChange(true);
        mEtCompose.setText(mModel.getLocalRTT());
        mModel.getMainLayout().addView(mViewInCallAudioText);
    }

    @Override
    public void updateView() {
    }

    @Override
    public void onDestroy() {
        if(mInputMethodManager != null) {
            mInputMethodManager.hideSoftInputFromWindow(mEtCompose.getWindowToken(), 0);
        }
        unbindDrawables(mViewInCallAudioText.findViewById(R.id.call_incall_audio_mute_slider));
        ((ViewGroup)mViewInCallAudioText).removeAllViews();
        mEtCompose = null;
        mLvHistoy = null;
        mHands_hangUpBtn = null;
        mViewInCallAudioText = null;
        mInputMethodManager = null;
        mAdapter = null;
        mIvAvatar = null;
        mSideBarMenu = null;
        mSideBarMenuAnimation = null;
        mGestureDetector = null;

        mSideBarMenuMicMuterBtn.setOnClickListener(null);
        mSideBarMenuMicMuterBtn.destroyDrawingCache();
        mSideBarMenuMicMuterBtn.setBackground(null);
        mSideBarMenuMicMuterBtn = null;

        mSideBarMenuHandsFreeBtn.setOnClickListener(null);
        mSideBarMenuHandsFreeBtn.destroyDrawingCache();
        mSideBarMenuHandsFreeBtn.setBackground(null);
        mSideBarMenuHandsFreeBtn = null;

        mSIdeBarMenuKeypadBtn.setOnClickListener(null);
        mSIdeBarMenuKeypadBtn.destroyDrawingCache();
        mSIdeBarMenuKeypadBtn.setBackground(null);
        mSIdeBarMenuKeypadBtn = null;
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Clears each background's callback and recurses into child views, skipping AdapterView
     * children, whose removeAllViews throws UnsupportedOperationException; each other group is
     * emptied after its children.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && ! (view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    public boolean createOptionsMenu(Menu menu) {
        return false;
    }

    public boolean hasMenu() {
        return false;
    }

    public void seePreview(boolean bool) {
    }

    @Override
    public boolean onKeyDown(int keyCode ,KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            slideBarMenu();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {


        if(event.getAction() == MotionEvent.ACTION_UP) {
            Log.d(TAG, "onTouchEvent : slider count " + mClickCount);
            if (mClickCount == 0) {
                mTimerTick.postDelayed(mTimerTaskTick, 500);
            }
            mClickCount++;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onOrientationChanged(int orientation, int TerminalOrientation) {

    }

    /**
     * Runs on the handler 500 ms after the first tap and then posts to the UI thread; one or two
     * taps toggle the side bar if a session exists, three or more do nothing, and the count then
     * resets to zero.
     */
    private Runnable mTimerTaskTick = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "mTimerTaskTick run :" + mClickCount);
            mController.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mModel.getAVSession() != null) {
                        if(mSideBarMenuAnimation != null && mClickCount < 3 )
                            slideBarMenu();
                    }
                    mClickCount = 0;
                }
            });
        }
    };

    /**
     * Visibility is set before each animation starts, and the flag flips afterwards, so two calls
     * return the menu to where it was.
     */
    private void slideBarMenu(){
        Log.d(TAG, "flipScrollMenu mIsmSideBarMenuClosed = " + mIsmSideBarMenuClosed);
        // Display the slider menu
        if (mIsmSideBarMenuClosed) {
            mSideBarMenu.setVisibility(View.VISIBLE);
            mSideBarMenu.startAnimation(mSideBarMenuAnimation.getOpener());
        } else {
            mSideBarMenu.setVisibility(View.GONE);
            mSideBarMenu.startAnimation(mSideBarMenuAnimation.getCloser());
        }
        mIsmSideBarMenuClosed = !mIsmSideBarMenuClosed;
    }

    @Override
    public void onTimerEvent() {
        mChronoDisplay.setText(mModel.getCallTimer());
    }

    @Override
    public void notifyBell() {
        ListView listView = (ListView) mViewInCallAudioText.findViewById(R.id.screen_chat_listView);
        int color = ((ColorDrawable) listView.getBackground()).getColor();
        if (NgnApplication.getSDKVersion() > 10) {
            ObjectAnimator colorAnim = ObjectAnimator.ofObject(listView, "backgroundColor", new ArgbEvaluator(), color, 0xFF000000);
            colorAnim.setDuration(400);
            colorAnim.setRepeatCount(5);
            colorAnim.setRepeatMode(ValueAnimator.REVERSE);
            colorAnim.start();
        }
    }


    /**
     * Focuses the compose field first so the soft keyboard opens for it; SHOW_IMPLICIT marks the
     * request as not explicit.
     */
    public void showKeypad() {
        mEtCompose.requestFocus();
        mInputMethodManager.showSoftInput(mEtCompose,InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Any exception while hiding the keyboard is logged and not rethrown, so showDialpad still
     * goes on.
     */
    public void hideKeypad() {
        try {
            mInputMethodManager.hideSoftInputFromWindow(mEtCompose.getWindowToken(), 0);
        }
        catch (Exception e) {
            Log.e(TAG,"[ScreenInCallAudioTextView] error hideKeypad " + e.getMessage());
        }
    }

    /**
     * Hides the soft keyboard, slides in the dialpad and pads the bottom chat layout by
     * getSizeInPx of 270 on tablets or 220 otherwise so the dialpad does not cover it.
     */
    private void showDialpad(){
        hideKeypad();
        mKeypadSlider.setVisibility(View.VISIBLE);
        mKeypadSlider.startAnimation(mKeypadAnimation.getOpener());
        if(isTablet) {
            LinearLayout chatView = (LinearLayout) mViewInCallAudioText.findViewById(R.id.screen_chat_linearLayout_bottom);
            chatView.setPadding(0, 0, 0, DrawableUtils.getSizeInPx(mModel.getMainContext(), 270));
        }
        else{
            LinearLayout chatView = (LinearLayout) mViewInCallAudioText.findViewById(R.id.screen_chat_linearLayout_bottom);
            chatView.setPadding(0, 0, 0, DrawableUtils.getSizeInPx(mModel.getMainContext(), 220));
        }
        isDialpadDisplayed = true;
        mViewInCallAudioText.findViewById(R.id.call_incall_text_keypad_slider).setVisibility(View.VISIBLE);
    }

    /**
     * Removes the bottom padding that showDialpad added, but leaves the keypad slider view that
     * showDialpad made visible as it is.
     */
    private void hideDialpad(){
        mKeypadSlider.setVisibility(View.GONE);
        mKeypadSlider.startAnimation(mKeypadAnimation.getCloser());
        LinearLayout chatView = (LinearLayout) mViewInCallAudioText.findViewById(R.id.screen_chat_linearLayout_bottom);
        chatView.setPadding(0, 0, 0, 0);
        isDialpadDisplayed = false;
    }

    /**
     * Sends single taps and horizontal flings to the same counter as onTouchEvent, so either one
     * can open or close the side bar.
     */
    private class LearnGestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {

            if(mClickCount == 0){
                mTimerTick.postDelayed(mTimerTaskTick,500);
            }
            mClickCount++;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2,float velocityX, float velocityY) {
            // A fling whose vertical drift is over 250 px is ignored, so vertical scrolling of the
            // history never counts as a tap.
            if (Math.abs(event1.getY() - event2.getY()) > SWIPE_MAX_OFF_PATH) {
                return false;
            }

            //right to left
            if (event1.getX() - event2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                if(mClickCount == 0){
                    mTimerTick.postDelayed(mTimerTaskTick,500);
                }
                mClickCount++;
                return true;

                //left to right
            }  else if (event2.getX() - event1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                if(mClickCount == 0){
                    mTimerTick.postDelayed(mTimerTaskTick,500);
                }
                mClickCount++;
                return true;
            }
            return false;
        }
    }

}
