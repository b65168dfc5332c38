/*
 * Shows the audio call screen: the constructor inflates the layout and sends hang-button clicks to
 * the controller's hangUpCall. loadInCallView fills in the remote name, the photo when the model
 * has one, the in-call text and the secure icon, then swaps the main layout's content for this
 * view and asks the controller to start hands-free. onTimerEvent writes the call time into the
 * duration field, and onDestroy drops the listener and view references.
 */
package org.fenvavia.imsdroid.Screens;

import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import fr.drasatra.djanah.R;

import org.fenvavia.ngn.events.NgnSignalLevelEventTypes;

public class ScreenInCallViewAudio extends CScreenInCallView {
	private final static String TAG = ScreenInCallViewAudio.class.getCanonicalName();
	private View mViewInAudioCall = null;
	private TextView mTvInfo = null;
	private TextView mTvDuration = null;
	private TextView mTvRemote = null;
	private ImageButton mBtHang = null;
	private ImageView mIvAvatar = null;

	public ScreenInCallViewAudio(ScreenInCallController controller, ScreenInCallModel model) {
		super(controller,model);

		mViewInAudioCall = mModel.getInflater().inflate(R.layout.view_call_incall_audio, null);
		mTvInfo = (TextView)mViewInAudioCall.findViewById(R.id.view_call_incall_audio_textView_info);
		mTvRemote = (TextView)mViewInAudioCall.findViewById(R.id.view_call_incall_audio_textView_remote);
		mBtHang = (ImageButton)mViewInAudioCall.findViewById(R.id.view_call_incall_audio_imageButton_hang);
		mIvAvatar = (ImageView)mViewInAudioCall.findViewById(R.id.view_call_incall_audio_imageView_avatar);
		mTvDuration = (TextView)mViewInAudioCall.findViewById(R.id.view_call_incall_audio_textView_duration);
		
		mBtHang.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mController.hangUpCall();
			}
		});
	}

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
		Log.d(TAG, "loadInCallAudioView()");
		mTvRemote.setText(mModel.getRemotePartyDisplayName());
		// Without a photo in the model, the avatar keeps the image from the layout.
		if(mModel.getRemotePartyPhoto() != null){
			mIvAvatar.setImageBitmap(mModel.getRemotePartyPhoto());
		}
		mTvInfo.setText(mModel.getString(R.string.string_incall));
		View img = mViewInAudioCall.findViewById(R.id.view_call_incall_audio_imageView_secure);
		// INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift between
		// secure and plain calls.
		if(mModel.getAVSession().isSecure()){
			img.setVisibility(View.VISIBLE);
		}
		else{
			img.setVisibility(View.INVISIBLE);
		}

		// The shared main layout is emptied first so only this view is shown.
		mModel.getMainLayout().removeAllViews();
		mModel.getMainLayout().addView(mViewInAudioCall);

		//Activate Hands Free mode
		mController.StartHP();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
		// Touches are always reported as consumed and do nothing else here.
		return true;
	}

	@Override
	public void onDestroy() {
		// The listener is detached before the button reference is cleared, so a late click cannot
		// reach the controller through it.
		mBtHang.setOnClickListener(null);
		mTvInfo = null;
		mTvRemote = null;
		mBtHang = null;
		mIvAvatar = null;
		mTvDuration = null;
		mViewInAudioCall = null;
	}

	@Override
	public void updateView() {		
	}

	@Override
	public void onChatEvent(int eventType) {
		
	}

	@Override
	public void onTimerEvent() {
		// A tick posted before onDestroy may still arrive.
		if (mTvDuration != null) {
			mTvDuration.setText(mModel.getCallTimer());
		}
	}
}
