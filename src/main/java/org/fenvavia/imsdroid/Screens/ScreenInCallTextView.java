/*
 * Runs the in-call real-time text chat screen: it inflates the chat layout, a popup menu, a
 * side-bar menu and a dialpad slider, and wires their controls to the controller. Every edit in
 * the compose box is passed to the controller through onTextChanged, and Enter sends a CR/LF T140
 * item and rebuilds the history list from the model. Whenever the code writes text into the
 * compose box itself, it first calls setIgnoreTextChange(true) on the controller, because that
 * write also fires the text watcher. Taps and horizontal swipes on the history are counted, and a
 * 500 ms timer then toggles the side-bar menu when fewer than three arrived. onDestroy hides the
 * keyboard before it clears the listeners and references that the other methods use.
 */
package org.fenvavia.imsdroid.Screens;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import fr.drasatra.djanah.R;

import java.util.ArrayList;

import org.fenvavia.imsdroid.Utils.AnimationIvesUtils;
import org.fenvavia.imsdroid.Utils.AppConfigurationSingleton;
import org.fenvavia.imsdroid.Utils.DrawableUtils;
import org.fenvavia.imsdroid.Utils.PopupWindowIvesUtils;
import org.fenvavia.imsdroid.Utils.ScreenChatAdapter;
import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnSignalLevelEventTypes;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.tinyWRAP.tmedia_t140_data_type_t;

public class ScreenInCallTextView extends CScreenInCallView {
	private static String TAG = "org.fenvavia.imsdroid.Screens.ScreenInCallTextView";
	private final INgnConfigurationService mConfigurationService;
	/**
	 * Text size read from the configuration; the compose box uses 1.25 times this value.
	 */
	private float mFontSize;
	private InputMethodManager mInputMethodManager;
	private View mViewInCallText;
	private EditText mEtCompose;
	private Button mHands_hangUpBtn;
	private ScreenChatAdapter mAdapter;
	private ImageView mIvAvatar;
	private ImageView mImgViewMenuIcon;
	private LinearLayout mSideBarMenu = null;
	/**
	 * True while the side-bar menu is hidden; slideBarMenu reads it to pick the open or close
	 * animation and then flips it.
	 */
	private boolean mIsmSideBarMenuClosed = true;
	private AnimationIvesUtils.MuterSliderAnimation mSideBarMenuAnimation = null;
	private GestureDetector mGestureDetector;
	private boolean isTablet = false;
	/**
	 * Counts taps, swipes and touch-ups since the first one of the current burst; the first one
	 * posts mTimerTaskTick, which reads the count and resets it to zero.
	 */
	private int mClickCount = 0;
	private ToggleButton mSideBarMenuMicMuterBtn = null;
	private ToggleButton mSideBarMenuHandsFreeBtn = null;
	private ToggleButton mSIdeBarMenuKeypadBtn = null;
	/**
	 * Tracks whether the dialpad slider is open, so the keypad button and compose-box touches know
	 * whether to show or hide it.
	 */
	private boolean isDialpadDisplayed = false;
	private RelativeLayout mKeypadSlider = null;
	private AnimationIvesUtils.KeypadSliderAnimation mKeypadAnimation = null;
	private ListView mLvHistoy;
	private TextView mChronoDisplay;
	private PopupWindowIvesUtils popupWindowIvesUtils;

	public ScreenInCallTextView(final ScreenInCallController controller, final ScreenInCallModel model) {
		super(controller, model);

		mViewInCallText = mModel.getInflater().inflate(R.layout.screen_chat_extended, null);
		View popupView = mModel.getInflater().inflate(R.layout.popup_window_full,null);
		popupWindowIvesUtils = new PopupWindowIvesUtils(model,mController,popupView);
		popupWindowIvesUtils.addViewToContent(popupView.findViewById(R.id.popup_window_third_row));
		popupWindowIvesUtils.addViewToContent(popupView.findViewById(R.id.popup_window_fourth_row));
		View thirdIcon = popupView.findViewById(R.id.third_item_icon);
		thirdIcon.setBackgroundColor(Color.TRANSPARENT);

		mEtCompose = (EditText) mViewInCallText.findViewById(R.id.screen_chat_extended_editText_compose);
		mChronoDisplay = (TextView) mViewInCallText.findViewById(R.id.screen_chat_chronometer);

		mHands_hangUpBtn = (Button) mViewInCallText.findViewById(R.id.screen_chat_button_hang_up);

		mLvHistoy = (ListView) mViewInCallText.findViewById(R.id.screen_chat_listView);

		mImgViewMenuIcon =  (ImageView)mViewInCallText.findViewById(R.id.screen_chat_extended_menu_icon);
		mImgViewMenuIcon.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!popupWindowIvesUtils.isDisplayed()){
					popupWindowIvesUtils.setWidth(DrawableUtils.getSizeInPx(model.getMainContext(),260));
					popupWindowIvesUtils.showAsDropDown(mImgViewMenuIcon,0,15);
				}
				else{
					popupWindowIvesUtils.dismiss();
				}
			}
		});

		//Getting the font size configured in account settings
		mConfigurationService = NgnEngine.getInstance().getConfigurationService();
		// The default of 14 applies when the key is not set, which makes the compose text 14 ×
		// 1.25 = 17.5.
		mFontSize = mConfigurationService.getFloat("IVES_TCHAT_FONT_SIZE.", 14);

		TextView emptyFooter = new TextView(model.getMainContext());
		// Converts 75 dp to pixels for this screen; at a density of 2.0 this gives 150 px of
		// blank, clickable space after the last history row.
		int heightInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, model.getMainContext().getResources().getDisplayMetrics());
		emptyFooter.setHeight(heightInPx);
		emptyFooter.setClickable(true);
		mLvHistoy.addFooterView(emptyFooter);

		// The gesture detector exists only when the side bar is allowed; the touch listener
		// returns the detector's result, so touches it does not use still reach the list for
		// scrolling.
		if (AppConfigurationSingleton.getInstance().isSideBarMenuAllowed()) {
			mGestureDetector = new GestureDetector(mModel.getMainContext(),
					new LearnGestureListener());
			mLvHistoy.setOnTouchListener(new ListView.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (mGestureDetector.onTouchEvent(event)) {
						return true;
					} else {
						return false;
					}
				}
			});
		}

		mSideBarMenu = (LinearLayout) mViewInCallText.findViewById(R.id.call_incall_audio_mute_slider);
		isTablet = mController.getmScreenService().isTablet(mModel.getMainContext());
		mSideBarMenuAnimation = new AnimationIvesUtils().new MuterSliderAnimation(mModel.getMainContext(), isTablet);
		mSideBarMenuMicMuterBtn = (ToggleButton) mViewInCallText.findViewById(R.id.mic_muter);
		// The mic and hands-free buttons are hidden along with their separators, but LoadSlider
		// still attaches their click listeners.
		mSideBarMenuMicMuterBtn.setVisibility(View.GONE);
		mViewInCallText.findViewById(R.id.mic_muter_separator).setVisibility(View.GONE);

		mSideBarMenuHandsFreeBtn = (ToggleButton) mViewInCallText.findViewById(R.id.hands_muter);
		mSideBarMenuHandsFreeBtn.setVisibility(View.GONE);
		mViewInCallText.findViewById(R.id.hands_muter_separator).setVisibility(View.GONE);

		mSIdeBarMenuKeypadBtn = (ToggleButton) mViewInCallText.findViewById(R.id.keypad_switcher);
		mKeypadSlider = (RelativeLayout) mViewInCallText.findViewById(R.id.call_incall_text_keypad_container);
		mKeypadAnimation = new AnimationIvesUtils().new KeypadSliderAnimation(mModel.getMainContext(), isTablet);

		super.loadKeyboard(mViewInCallText);
		LoadSlider();

		// Must be assigned before showKeypad on the next line, which calls it.
		mInputMethodManager = (InputMethodManager) mModel.getSystemService(Context.INPUT_METHOD_SERVICE);
		showKeypad();

		mEtCompose.setTextSize((float) (mFontSize * 1.25));
		mHands_hangUpBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mController.hangUpCall();
			}
		});

		// Forwards every change, including the ones caused by setText in this class, with the
		// changed range; the controller is flagged with setIgnoreTextChange before those
		// programmatic writes.
		mEtCompose.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mController.onTextChanged(s, start, before, count);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}          
		});  

		mEtCompose.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d(TAG, "setOnTouchListener event:  " + event);
				int action = event.getAction();
				// On press or release, the box takes focus and any open dialpad is closed;
				// hideDialpad then brings back the soft keyboard.
				if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_UP)) {
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					if (isDialpadDisplayed) {
						hideDialpad();
					}
				}
				// Returning false lets the EditText still handle the touch itself, for example
				// placing the cursor.
				return false;
			}
		});

		mEtCompose.setOnKeyListener(new EditText.OnKeyListener() {     
			public boolean onKey(View v, int keyCode, KeyEvent event) {     
				// Key-up events for every key are consumed here, so Enter is acted on only once,
				// on its key-down.
				if (event.getAction() == KeyEvent.ACTION_UP) {     
					return true;
				}
				// Enter sends the line instead of inserting a newline; other keys return false and
				// are typed normally.
				if (keyCode == KeyEvent.KEYCODE_ENTER) 	{
					sendMessage();
					Log.d(TAG, "[t140/ChatManager] onKey Carriage Return typed.");
					return true; 
				} else {
					return false;
				}
			} 
		});
	}

	private void LoadSlider() {

		mSIdeBarMenuKeypadBtn.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// The single keypad button opens or closes the dialpad depending on the current
				// flag.
				if (!isDialpadDisplayed) {
					showDialpad();
				} else {
					hideDialpad();
				}
			}

		});

		mHands_hangUpBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mController.hangUpCall();
			}
		});

		mSideBarMenuHandsFreeBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mModel.getAVSession().toggleSpeakerphone();
			}
		});

		mSideBarMenuMicMuterBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mController.toggleMic();
			}
		});
	}  

	/**
	 * Order matters: the ignore flag is set before the box is cleared, so the clearing edit is not
	 * forwarded as typed text. The CR/LF is sent next, and the list is rebuilt last so it shows
	 * the result. It always returns false.
	 */
	private boolean sendMessage() {
		mController.setIgnoreTextChange(true);
		mEtCompose.setText(NgnStringUtils.emptyValue());
		mController.sendT140Data(tmedia_t140_data_type_t.tmedia_t140_data_type_cr_lf);
		refresh();
		return false;
	}

	/**
	 * Builds a new adapter over the model's history on every call, so the list always matches the
	 * model. It then jumps to the last history row, for example row 4 when there are 5 lines. The
	 * count comes from mAdapter, so the footer is not included.
	 */
	private void refresh() {
		ArrayList< String > historyRTT = mModel.getHistoryRTT();
		mAdapter = new ScreenChatAdapter(mModel, historyRTT);
		mLvHistoy.setAdapter(mAdapter);
		mLvHistoy.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		mLvHistoy.setStackFromBottom(false);
		mLvHistoy.setSelection(mAdapter.getCount() - 1);
	}

	@Override
	public void onChatEvent(int eventType) {
		Log.v(TAG, "[t140/onChatEvent]\u00a0onChatEvent received Chat line [" + eventType + "] ");
		// eventType is a bit mask; only when the local bit is set is the model's local text copied
		// back into the compose box. The list is refreshed for every event.
		if ((eventType & ScreenInCallModel.CHAT_TYPE_LOCAL) != 0) {
			mController.setIgnoreTextChange(true);
			mEtCompose.setText(mModel.getLocalRTT());
		}
		refresh();
	}

	//
	//  CScreenInCallView
	//
	@Override
	public void OnSignalLevel(long signallevel, NgnSignalLevelEventTypes signalLevelEventType) {
		Log.d(TAG, "SignalLevel:" + signallevel + " type = " + signalLevelEventType.toString());
	}

	@Override
	public void UnloadInCallView() {

	}

	@Override
	public boolean createOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean hasMenu() {
		return false;
	}

	@Override
	public void loadInCallView() {
		// Get font size from Account configuration Settings
		mFontSize = mConfigurationService.getFloat("IVES_TCHAT_FONT_SIZE.", 14);
		mEtCompose.setTextSize((float) (mFontSize * 1.25));

		// Clears the shared main layout before this view's tree is attached at the end of the
		// method.
		mModel.getMainLayout().removeAllViews();
		refresh();
		if(AppConfigurationSingleton.getInstance().hasContextMenu()){
			mImgViewMenuIcon.setVisibility(View.VISIBLE);
		}
		else{
			mImgViewMenuIcon.setVisibility(View.GONE);
		}

		// The local text is restored with the ignore flag set, so restoring it is not sent again
		// as new input.
		mController.setIgnoreTextChange(true);
		mEtCompose.setText(mModel.getLocalRTT());

		mModel.getMainLayout().addView(mViewInCallText);
		showKeypad();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key toggles the side bar; the method still returns false for every
		// key.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			slideBarMenu();
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public void onOrientationChanged(int orientation, int terminalOrientation) {

	}

	@Override
	public void seePreview(boolean preview) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (AppConfigurationSingleton.getInstance().isSideBarMenuAllowed()) {
			// A touch-up on the screen counts the same way as a tap on the history, sharing the
			// 500 ms window; the event is always reported as consumed.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Log.d(TAG, "onTouchEvent : slider count " + mClickCount);
				if (mClickCount == 0) {
					mTimerTick.postDelayed(mTimerTaskTick, 500);
				}
				mClickCount++;
				return true;
			}
		}
		return true;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Runs first because it needs mInputMethodManager and mEtCompose, which are cleared below.
		hideKeypad();
		unbindDrawables(mViewInCallText.findViewById(R.id.call_incall_audio_mute_slider));
		((ViewGroup)mViewInCallText).removeAllViews();
		mEtCompose = null;
		mLvHistoy = null;
		mHands_hangUpBtn = null;
		mViewInCallText = null;
		mInputMethodManager= null;
		mAdapter = null;
		mIvAvatar = null;
		mImgViewMenuIcon = null;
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
		popupWindowIvesUtils.dismiss();
		popupWindowIvesUtils = null;
		System.gc();
		Runtime.getRuntime().gc();
	}

	/**
	 * Walks the tree depth first, detaching each background drawable's callback. It skips
	 * AdapterView subclasses because their removeAllViews throws UnsupportedOperationException.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null)
			view.getBackground().setCallback(null);
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Runs 500 ms after the first counted gesture and switches to the UI thread. It toggles the
	 * side bar only if one or two gestures arrived, so two taps toggle it and three or more leave
	 * it as it is. It also requires an AV session and an animation that onDestroy has not cleared,
	 * and it always resets the count.
	 */
	private Runnable mTimerTaskTick = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG,"mTimerTaskTick run :"+mClickCount);
			mController.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mModel.getAVSession() != null && mSideBarMenuAnimation != null && mClickCount < 3) {
						slideBarMenu();
					}
					mClickCount = 0;
				}
			});
		}
	};
	/**
	 * Bound to the looper of the thread that builds this view, which is where the delayed tick is
	 * delivered.
	 */
	private final Handler mTimerTick = new Handler();

	@Override
	public void onTimerEvent() {
		// Shows the model's formatted call time on each timer tick.
		mChronoDisplay.setText(mModel.getCallTimer());
	}

	private class LearnGestureListener extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onSingleTapConfirmed(final MotionEvent ev) {
			// A confirmed single tap starts or extends the same burst as onTouchEvent and the
			// swipes.
			if (mClickCount == 0) {
				mTimerTick.postDelayed(mTimerTaskTick, 500);
			}
			mClickCount++;
			return true;
		}

		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2,
				final float velocityX, final float velocityY) {

			// Too much vertical movement
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
				return false;
			}

			// right to left swipe
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				if (mClickCount == 0) {
					mTimerTick.postDelayed(mTimerTaskTick, 500);
				}
				mClickCount++;
				return true;

			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				if (mClickCount == 0) {
					mTimerTick.postDelayed(mTimerTaskTick, 500);
				}
				mClickCount++;
				return true;
			}

			return false;
		}

	}

	@Override
	public void notifyBell() {
		ListView listView = (ListView) mViewInCallText.findViewById(R.id.screen_chat_listView);
		// get current background color
		int colorFrom = ((ColorDrawable) listView.getBackground()).getColor();

		// ObjectAnimator only exists from API 11, so older devices get no flash.
		if(NgnApplication.getSDKVersion() > 10){
			ObjectAnimator anim = ObjectAnimator.ofObject(listView, "backgroundColor",
					new ArgbEvaluator(), colorFrom, Color.BLACK);
			anim.setDuration(400);
			// Five repeats in reverse mode give six 400 ms passes, 2.4 s in all, alternating
			// toward black and back and ending on the original color.
			anim.setRepeatCount(5);
			anim.setRepeatMode(ValueAnimator.REVERSE);
			anim.start();
		}
	}

	public void showKeypad() {
		mEtCompose.requestFocus();
		// Focus is taken first because the input method only opens for the focused view.
		mInputMethodManager.showSoftInput(mEtCompose, InputMethodManager.SHOW_IMPLICIT);
	}

	public void hideKeypad() {
			try {
				// Failures are only logged, so destroy and dialpad paths continue even if the
				// keyboard cannot be hidden.
				mInputMethodManager.hideSoftInputFromWindow(mEtCompose.getWindowToken(), 0);

			} catch (Exception e) {
				Log.e(TAG, "[ScreenInCallTextView] error hideKeypad " + e.getMessage());
			}
	}

	@Override
	public void updateView(){

	}

	private void slideBarMenu() {
		Log.d(TAG, "flipScrollMenu mIsmSideBarMenuClosed = " + mIsmSideBarMenuClosed);
		if (mIsmSideBarMenuClosed) {
			// Visibility changes before the animation starts, so the menu is shown while it opens
			// and already gone while it closes.
			mSideBarMenu.setVisibility(View.VISIBLE);
			mSideBarMenu.startAnimation(mSideBarMenuAnimation.getOpener());
		} else {
			mSideBarMenu.setVisibility(View.GONE);
			mSideBarMenu.startAnimation(mSideBarMenuAnimation.getCloser());
		}
		mIsmSideBarMenuClosed ^= true;
	}

	@SuppressWarnings("deprecation")
	private void showDialpad() {
		// The soft keyboard is closed so that it and the dialpad are not open at the same time.
		hideKeypad();
		mKeypadSlider.setVisibility(View.VISIBLE);
		mKeypadSlider.startAnimation(mKeypadAnimation.getOpener());

		//Fix padding to see linear layout
		if (isTablet) {
			((LinearLayout) mViewInCallText.findViewById(R.id.screen_chat_linearLayout_bottom))
			.setPadding(0, 0, 0, DrawableUtils.getSizeInPx(mModel.getMainContext(), 270));
		} else {
			((LinearLayout) mViewInCallText.findViewById(R.id.screen_chat_linearLayout_bottom))
			.setPadding(0, 0, 0, DrawableUtils.getSizeInPx(mModel.getMainContext(), 220));
		}
		// Set after the layout changes; the compose-box touch listener and keypad button read this
		// flag.
		isDialpadDisplayed = true;
		mViewInCallText.findViewById(R.id.call_incall_text_keypad_slider).setVisibility(View.VISIBLE);
	}

	@SuppressWarnings("deprecation")
	private void hideDialpad() {
		mKeypadSlider.setVisibility(View.GONE);
		mKeypadSlider.startAnimation(mKeypadAnimation.getCloser());
		((LinearLayout) mViewInCallText.findViewById(R.id.screen_chat_linearLayout_bottom)).setPadding(0, 0, 0, 0);
		showKeypad();
		isDialpadDisplayed = false;
	}
}
