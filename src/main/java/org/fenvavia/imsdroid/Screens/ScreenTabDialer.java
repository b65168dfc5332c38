/*
 * Runs a keypad dialer screen. Keypad, call and delete views share one click listener that
 * dispatches on the integer tag each view carries: digits, star and hash are inserted at the
 * cursor, and call tags check that the SIP service is valid before placing a call and clearing the
 * input. A status banner tracks network and registration state. onResume compares the SIP validity
 * it reads against the state recorded in onPause to choose red or green, and the inner broadcast
 * subclass, started in onResume and stopped in onStop, recolours the banner on disconnect and
 * registration events. The green banner hides itself after five seconds through a handler, and
 * onPause cancels that pending hide.
 */
package org.fenvavia.imsdroid.Screens;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.drasatra.djanah.R;
import fr.drasatra.screen.BaseScreen;

import org.fenvavia.imsdroid.Services.Impl.CommunicationModeService;
import org.fenvavia.imsdroid.Utils.DialerUtils;
import org.fenvavia.imsdroid.Utils.UtilsNetworkBroadcast;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnNetworkEventArgs;
import org.fenvavia.ngn.events.NgnNetworkEventTypes;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.NgnStringUtils;

/**
 * Dialer screen
 */
public class ScreenTabDialer extends AppCompatBaseScreen{
	/**
	 * Passed to the base screen constructor as well as used as the log tag.
	 */
	private final static String TAG = ScreenTabDialer.class.getCanonicalName();
	
	private RelativeLayout mDialpadContainer;
	private EditText mEtNumber;
	private ImageButton mIbInputType;
	private Button mIbBodyCall;
	private ImageView mIbDeleteInput;
	private TextView mDialerStatusTV;

	/**
	 * Label rewritten by the skill receiver, which skips the update while this is null.
	 */
	private Button skillsSwitch;
	private String competenceUser;

	private ScreenWidgets mScreenWidgets = null;
    private IntentFilter mIntentFilter;
	private InputMethodManager mInputMethodManager;
	private boolean mIsKeyboardShown = false;

	/**
	 * Set and cleared by the connection callbacks and checked in onStop so unbinding happens only
	 * while bound.
	 */
	private boolean mBound = false;
    /**
     * Recorded in onPause and compared in onResume. Both start as Initial in onCreate, so the
     * first resume with a valid service differs from Initial and shows the green banner.
     */
    private netWorkState mPreviousState;
    private netWorkState mNewState;

    private enum netWorkState {
        Initial,
        Valid,
        Invalid
    }
	
	/**
	 * Every view registered here must carry a tag whose string form parses as an integer. Tags 0
	 * to 9 are digits, 10 and 11 are star and hash, and 12 to 16 are actions.
	 */
	private final View.OnClickListener mOnDialerClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int tag = Integer.parseInt(v.getTag().toString());
			String number = mEtNumber.getText().toString();
			
			// Clearing also requires a valid SIP service; otherwise the no-network message is
			// shown and the text is kept.
			if(tag == 12){ // Clear input
				if(mSipService.isValid()){
					if(!NgnStringUtils.isNullOrEmpty(number)){
						mEtNumber.setText(NgnStringUtils.emptyValue());
					}
				}else{
					showNoNetworkMsg();
				}
			}
			else if(tag == 15){// Delete the character before the cursor
				// Example: with text "123" and the cursor at 2, the '2' is removed, giving "13"
				// with the cursor at 1. With the cursor at 0 nothing changes.
				int selectIndex = mEtNumber.getSelectionStart();
				if(selectIndex>0){
					StringBuffer stringBuffer = new StringBuffer(number);
					stringBuffer.delete(selectIndex-1, selectIndex);
					mEtNumber.setText(stringBuffer.toString());
					mEtNumber.setSelection(selectIndex-1);
				}
			}
			else if(tag == 13){ // Audio + text call
				if(mSipService.isValid()){
					if(!NgnStringUtils.isNullOrEmpty(number)){
						// The screen service gets the first chance to handle the request; only if
						// it returns false is ScreenAV.makeCall used. The input is cleared either
						// way.
						if(!mScreenService.callRequest(number, NgnMediaType.AudioT140)){
							ScreenAV.makeCall(number);
						}
						mEtNumber.setText(NgnStringUtils.emptyValue());
					}
				}else{
					showNoNetworkMsg();
				}
			}
			else if(tag == 14){ // Call button
				if(mSipService.isValid()){
					if(!NgnStringUtils.isNullOrEmpty(number)){
						// Recognised command words are not dialed, but the input is still cleared.
						if(!isCmd(number)){
							ScreenAV.makeCall(number);
						}
						mEtNumber.setText(NgnStringUtils.emptyValue());
					}
				}else{
					showNoNetworkMsg();
				}
			}
			else if(tag == 16){ // Call to 9999
				if(mSipService.isValid()){
					// Uses the fixed number 9999 with audio, video and text, so it does not depend
					// on the typed input.
					if(!mScreenService.callRequest("9999", NgnMediaType.AudioVideoT140)){
						ScreenAV.makeCall("9999");
					}
					mEtNumber.setText(NgnStringUtils.emptyValue());
				}else{
					showNoNetworkMsg();
				}
			}
			else{
				
				// Example: tag 10 gives "*", tag 11 gives "#", and tag 7 gives "7".
				String textToAppend;
				if(tag == 10) textToAppend = "*";
				else if(tag == 11) textToAppend = "#";
				else textToAppend = Integer.toString(tag);
				appendText(textToAppend);
			}
		}
	};
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// The cast assumes the binder comes from CommunicationModeService's LocalBinder.
			CommunicationModeService.LocalBinder binder = (CommunicationModeService.LocalBinder) service;
			mCommunicationModeService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
		}
	};

	private CommunicationModeService mCommunicationModeService;

	/**
	 * Maps the received skill: "LSQ" or "LSQ_VCO", in any letter case, shows LSQ, and any other
	 * value shows ASL.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("event-user-skill-received")) {
				String skill = intent.getStringExtra("message");
				if (skillsSwitch != null) {
					if (skill.equalsIgnoreCase("LSQ") || skill.equalsIgnoreCase("LSQ_VCO")) {
						skillsSwitch.setText("LSQ");
					} else {
						skillsSwitch.setText("ASL");
					}

				}
			}
		}
	};

	
	// Services
	private final INgnSipService mSipService;
	/**
	 * Both services are fetched once from the engine in the constructor.
	 */
	private final INgnConfigurationService mConfigurationService;

	/** Defines input mode for dialpad. */
	private PhoneInputType mInputType = PhoneInputType.Numbers;



    /**
     * Created with the activity, given its context in onCreate, started in onResume and stopped in
     * onStop.
     */
    private UtilsNetworkBroadcast mNetwokBroadcastRecv = new MyUtilsNetworkBroadcast();

    public ScreenTabDialer() {
		super(BaseScreen.SCREEN_TYPE.DIALER_T, TAG);

		// Services
		mSipService = getEngine().getSipService();
		mConfigurationService = getEngine().getConfigurationService();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		// The layout must contain every view id looked up below, or the casts and setters fail.
		setContentView(R.layout.screen_tab_dialer_v3);


        mInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        findViewById(R.id.dialerContainer);
        mDialpadContainer = (RelativeLayout)findViewById(R.id.dialpadContainer);


        if(mNetwokBroadcastRecv != null){
            mNetwokBroadcastRecv.setContext(this);
        }
		mEtNumber = (EditText)findViewById(R.id.dialer_input);
		mIbInputType = (ImageButton) findViewById(R.id.footer_btn_input_type);
		mIbBodyCall = (Button)findViewById(R.id.body_call_btn);
		mIbDeleteInput = (ImageView)findViewById(R.id.dialer_input_del_btn);
		mDialerStatusTV = (TextView)findViewById(R.id.dialer_textview_status);


		// Each key gets its label, letter subtitle and a tag equal to its digit, all routed to the
		// shared listener.
		DialerUtils.setDialerTextButton(this,R.id.keypad_btn_0, "0","+",0, mOnDialerClick);
		DialerUtils.setDialerTextButton(this,R.id.keypad_btn_1, "1","",1, mOnDialerClick);
		DialerUtils.setDialerTextButton(this,R.id.keypad_btn_2, "2","ABC",2, mOnDialerClick);
		DialerUtils.setDialerTextButton(this,R.id.keypad_btn_3, "3","DEF",3, mOnDialerClick);
		DialerUtils.setDialerTextButton(this,R.id.keypad_btn_4, "4","GHI",4, mOnDialerClick);
		DialerUtils.setDialerTextButton(this,R.id.keypad_btn_5, "5","JKL",5, mOnDialerClick);
		DialerUtils.setDialerTextButton(this,R.id.keypad_btn_6, "6","MNO",6, mOnDialerClick);
		DialerUtils.setDialerTextButton(this,R.id.keypad_btn_7, "7","PQRS",7, mOnDialerClick);
		DialerUtils.setDialerTextButton(this,R.id.keypad_btn_8, "8","TUV",8, mOnDialerClick);
		DialerUtils.setDialerTextButton(this,R.id.keypad_btn_9, "9","WXYZ",9, mOnDialerClick);

		// Tags 10 and 11 are turned back into "*" and "#" by the listener.
		DialerUtils.setDialerTextButton(this,R.id.keypad_btn_star, "*","",10, mOnDialerClick);
		DialerUtils.setDialerTextButton(this,R.id.keypad_btn_sharp, "#","",11, mOnDialerClick);
		// Tag 14 places a call and tag 15 deletes the character before the cursor.
		mIbBodyCall.setTag(14);
		mIbBodyCall.setOnClickListener(mOnDialerClick);

		mIbDeleteInput.setTag(15);
		mIbDeleteInput.setOnClickListener(mOnDialerClick);


		// On API 21 and later, focusing the field shows no soft keyboard, so the on-screen keypad
		// is the input; onResume also hides any open keyboard.
		if (Build.VERSION.SDK_INT >= 21) {
			mEtNumber.setShowSoftInputOnFocus(false);
		}

		mEtNumber.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// Keeps the field focusable only while it has text. For example, typing "1" makes it
		// focusable so the cursor can be moved, and clearing it removes focusability.
		mEtNumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				if(mInputType == PhoneInputType.Numbers) {
					boolean enabled = mEtNumber.getText().toString().length()>0;
					mEtNumber.setFocusableInTouchMode(enabled);
					mEtNumber.setFocusable(enabled);
				}
			}
			@Override
			public void afterTextChanged(Editable charSequence) {
			}
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}
		});

		mIbInputType.setSelected(true);


        // Returning true consumes the long press, so the click that would append "0" does not also
        // fire.
        findViewById(R.id.keypad_btn_0).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View p_v) {
				appendText("+");
				return true;
			}
		});

		mNewState = netWorkState.Initial;
		mPreviousState = netWorkState.Initial;
	}
	
	@Override
	protected void onStart() {
		// The screen is locked on both start and resume.
		mScreenService.lockScreen(this);
		Log.d(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		mScreenService.lockScreen(this);
		mInputMethodManager.hideSoftInputFromWindow(mEtNumber.getWindowToken(), 0);

		super.onResume();
		// Set after super.onResume so the field starts unfocusable; the text watcher re-enables it
		// once text exists.
		mEtNumber.setFocusableInTouchMode(false);
		mEtNumber.setFocusable(false);
		// onPause nulls the widgets reference, so each resume fetches the singleton again and
		// re-initialises it with this activity.
		if(mScreenWidgets == null) {
			mScreenWidgets = ScreenWidgets.getInstance();
			mScreenWidgets.init(this);
		}

		Log.d(TAG, "onResume");

        if(mNetwokBroadcastRecv!=null){
            mNetwokBroadcastRecv.start();
        }

        // Example: Invalid always shows red. Valid after Initial or Invalid shows green. Valid
        // after Valid changes nothing, since onPause already hid the banner.
        mNewState = getNetworkState();

        if (mNewState == netWorkState.Invalid){
			setRedStatus(R.string.communication_service_unavailable);
		}
        else if(mNewState != mPreviousState){
            setGreenStatus(R.string.sip_register);
        }
    }

    /**
     * Never returns Initial; that value only seeds the fields.
     */
    private netWorkState getNetworkState(){
        if(mSipService.isValid()){
            return netWorkState.Valid;
        }
        else{
            return netWorkState.Invalid;
        }
    }
	
	@Override
	protected void onPause() {
		super.onPause();
        // If the service is still valid on pause, the banner is hidden so an unchanged state on
        // resume leaves it hidden. Any pending auto-hide is cancelled as well.
        mPreviousState = getNetworkState();
        Log.d(TAG, "mPreviousState: " + mPreviousState);
		if(mPreviousState == netWorkState.Valid){
            mDialerStatusTV.setVisibility(View.GONE);
        }
        if (mHandler!=null && mRunnableCode!=null){
            mHandler.removeCallbacks(mRunnableCode);
        }
		mScreenWidgets = null;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
        if(mNetwokBroadcastRecv != null){
            mNetwokBroadcastRecv.stop();
        }

		// The flag is reset so a later stop does not unbind again.
		if (mBound) {
			getApplicationContext().unbindService(mConnection);
			mBound = false;
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "OnDestroy");
		super.onDestroy();
	}

	/**
	 * Requires the boolean setting "SU_MODE." to be true, then matches exactly and
	 * case-sensitively. For example, "codec" returns true and "Codec" returns false.
	 */
	protected boolean isCmd(String number) {
		if (mConfigurationService.getBoolean("SU_MODE.", false)) {
			if (number.equals("settings")) {
				return true;
			} else if (number.equals("codec")) {
				return true;
			} else if (number.equals("status")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasMenu() {
		return false;
	}

	@Override
	public boolean hasBack() {
		return true;
	}

	@Override
	public boolean back() {
		Log.d(TAG, "back");
		// Destroys this screen through the screen service by its id and reports the back press as
		// handled.
		mScreenService.destroy(getId());
		return true;
	}

    /**
     * Inserts at the cursor and moves it forward by one, which fits the single-character strings
     * passed in. Example: "12" with the cursor at 1, plus "5", gives "152" with the cursor at 2.
     */
    private void appendText(String textToAppend){
        int startSelection = mEtNumber.getSelectionStart();
        StringBuffer stringBuffer = new StringBuffer(mEtNumber.getText().toString());
        stringBuffer.insert(startSelection, textToAppend);
        mEtNumber.setText(stringBuffer.toString());
        mEtNumber.setSelection(startSelection+1);
    }

	/**
	 * Only the green banner schedules its own hide, 5000 ms later, and it re-enables the call
	 * button.
	 */
	private void setGreenStatus(final int p_resid){
		mDialerStatusTV.setBackgroundColor(ScreenTabDialer.this.getResources().getColor(R.color.green));
		mDialerStatusTV.setText(p_resid);
		mDialerStatusTV.setVisibility(View.VISIBLE);
		mHandler.postDelayed(mRunnableCode,5000);
        mIbBodyCall.setEnabled(true);
	}

	/**
	 * Orange and red disable the call button and stay visible until another status replaces them
	 * or onPause hides a valid state.
	 */
	private void setOrangeStatus(final int p_resid){
		mDialerStatusTV.setBackgroundColor(ScreenTabDialer.this.getResources().getColor(R.color.orange));
		mDialerStatusTV.setText(p_resid);
		mDialerStatusTV.setVisibility(View.VISIBLE);
		mIbBodyCall.setEnabled(false);
	}

	private void setRedStatus(final int p_resid){
		mDialerStatusTV.setBackgroundColor(ScreenTabDialer.this.getResources().getColor(R.color.red));
		mDialerStatusTV.setText(p_resid);
		mDialerStatusTV.setVisibility(View.VISIBLE);
		mIbBodyCall.setEnabled(false);
	}

	/**
	 * A Handler built with no arguments uses the looper of the thread that constructs the
	 * activity.
	 */
	private final Handler mHandler = new Handler();
	private Runnable mRunnableCode = new Runnable() {
		@Override
		public void run() {
			mDialerStatusTV.setVisibility(View.GONE);
		}
	};

	//Internal classes
	enum PhoneInputType {
		Numbers,
		Text
	}


	/**
	 * Handles two kinds of broadcast. For network events, only a disconnect acts, turning the
	 * banner red. For registration events, success shows green and in-progress shows orange. An
	 * intent with no embedded payload is logged and dropped.
	 */
	private class MyUtilsNetworkBroadcast extends UtilsNetworkBroadcast {

		@Override
		public void handleNetworkEvent(Intent intent) {
			String eventAction = intent.getAction();
			if (NgnNetworkEventArgs.ACTION_NETWORK_EVENT.equals(eventAction)){
				// get event object (parcelable data)
				NgnNetworkEventArgs args = intent.getParcelableExtra(NgnNetworkEventArgs.EXTRA_EMBEDDED);
				if (args == null){
					Log.e(TAG, "Invalid event args");
					return;
				}

				final NgnNetworkEventTypes eventType = args.getEventType();
				Log.d(TAG, "BroadcastReceiver onReceive network event  action["+eventAction+"] event["+eventType+"] " );

				switch (eventType){
					case NETWORK_DISCONNECTED:
						setRedStatus(R.string.communication_service_unavailable);
						break;
					default:
						break;
				}
			}

			// Uses the registration action name as a literal string rather than a constant.
			if ("org.fenvavia.ngn.events.ACTION_REGISTRATION_CHANGED".equals(eventAction)) {
				NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
				if (args == null) {
					Log.e(TAG, "Invalid event args");
					return;
				}
				final NgnRegistrationEventTypes eventType = args.getEventType();
				Log.d(TAG, "BroadcastReceiver onReceive registration event  action["+eventAction+"] event["+eventType+"] " );

				switch (eventType) {
					case REGISTRATION_OK:
						setGreenStatus(R.string.sip_register);
						break;
					case REGISTRATION_INPROGRESS:
						setOrangeStatus(R.string.trying_contact_communication_server);
						break;
					default:
						break;
				}
			}
		}

	}
}
