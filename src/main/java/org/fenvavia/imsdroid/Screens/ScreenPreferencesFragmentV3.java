/*
 * Shows the account, chat display and video mail settings screen, fills it from server replies and
 * sends the user's edits back. The activity themes itself and hosts SettingsFragment, which
 * receives every persisted change through onSharedPreferenceChanged. It dispatches by key either
 * to local configuration writes or to server calls. Competences and video mail settings travel
 * over Retrofit, the email address over TaskHttpConnection, and the communication mode and VCO
 * save over the default EventBus; results come back through the IAsyncResponseJSON callbacks and
 * handleSetSkill. The flags isCompetenceRequestTerminated and isMessagingRequestTerminated keep
 * edits local until the first load has answered, and a 401 on the competence or video mail load
 * starts a hash renewal whose success callback runs that load again.
 */
package org.fenvavia.imsdroid.Screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fr.drasatra.djanah.CustomAlertDialog;
import fr.drasatra.djanah.MyEventBusIndex;
import fr.drasatra.djanah.R;
import fr.drasatra.engine.Engine;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import org.fenvavia.imsdroid.CallHistory.repository.CallHistoryRepository;
import org.fenvavia.imsdroid.Competence.Model.GetCompetence;
import org.fenvavia.imsdroid.Competence.retrofit.CompetenceService;
import org.fenvavia.imsdroid.Model.ChangePassword.ChangePasswordResponse;
import org.fenvavia.imsdroid.Model.VideoMailSettings.VideoMailSettingsResponse;
import org.fenvavia.imsdroid.Retrofit.PasswordService;
import org.fenvavia.imsdroid.Retrofit.VideoMailSettingsService;
import org.fenvavia.imsdroid.Services.Impl.FCM.DeleteTokenService;
import org.fenvavia.imsdroid.Services.Impl.FCM.retrofit.APIBasicResponse;
import org.fenvavia.imsdroid.Services.Impl.FCM.retrofit.RestNotificationService;
import org.fenvavia.imsdroid.Utils.DrawableUtils;
import org.fenvavia.imsdroid.Utils.EventBusEvents.CompetenceEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.PrepaidEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.SetSkillEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.StatusEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.StoreCommunicationEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.VideoMailEvent;
import org.fenvavia.imsdroid.Utils.HashTempRenewal;
import org.fenvavia.imsdroid.Utils.IAsyncResponseJSON;
import org.fenvavia.imsdroid.Utils.IvesCommunicationModeDialogPreference;
import org.fenvavia.imsdroid.Utils.RequestIdentifier;
import org.fenvavia.imsdroid.Utils.RetrofitClient;
import org.fenvavia.imsdroid.Utils.SeekBarPreference;
import org.fenvavia.imsdroid.Utils.TaskHttpConnection;
import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnSipSession;
import org.fenvavia.ngn.utils.PreferencesUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hosts SettingsFragment full-screen and leaves the result at RESULT_OK unless the fragment's
 * disconnect path sets 1 before finishing.
 */
@SuppressWarnings("deprecation")
public class ScreenPreferencesFragmentV3 extends PreferenceActivity {

	/**
	 * Static and shared with the nested fragment, so both log under the activity's canonical name.
	 */
	private static String TAG = ScreenPreferencesFragmentV3.class.getCanonicalName();

	/**
	 * Acts as the SharedPreferences listener and as delegate for TaskHttpConnection and
	 * HashTempRenewal, so one object receives edits, HTTP JSON replies and hash renewal outcomes.
	 * Its arguments must carry the account labels and the home URL that onCreate reads from
	 * getArguments().
	 */
	public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, IAsyncResponseJSON {

		/**
		 * Set in onCreate from the engine; the persistent keys used below are read and written
		 * through it, so it must be set before any listener or callback here runs.
		 */
		private INgnConfigurationService mConfigurationService;
		/**
		 * Home URL from the argument key preference_webview_home; getEmailAddress and
		 * storeUserAccountInformation append the page path and an encoded query to it.
		 */
		private String mURLGetInfo;
		/**
		 * Read once in onCreate and reused by getMessagingValues and the skill retry, while
		 * storeUserMessagingInformation and changePassword read the login from configuration
		 * again.
		 */
		private String login;
		/**
		 * Bound by setUserAccountInfo or on the first click of the email row; restorePreviousEmail
		 * checks it for null.
		 */
		private EditTextPreference emailPreference;
		private TextView etpTextView;
		/**
		 * Captured in onPreferenceTreeClick; showEmailDialog reopens this dialog and the text
		 * watcher toggles the button, so both rely on an earlier click on the email row.
		 */
		private AlertDialog alertDlgEmailAddress;
		private Button btnPositiveEmailAddress;
		/**
		 * Looked up in onCreate; setUserCompetence and storeUserCompetences skip their preference
		 * work while it is null.
		 */
		private IvesCommunicationModeDialogPreference ivesCommunicationModeDialogPreference;
		/**
		 * Stay false until the first competence or video mail load has been applied; while false,
		 * the matching preference changes stay local instead of being sent. setUserMessaging
		 * raises its flag only after setting the switches, so change events caused by those writes
		 * are not sent back to the server.
		 */
		private Boolean isCompetenceRequestTerminated = false;
		private Boolean isMessagingRequestTerminated = false;
		/**
		 * Kept so onPause can cancel any request still running.
		 */
		private TaskHttpConnection mTaskHttpConnectionGetUserInfo, mTaskHttpConnectionSetSkills,
				mTaskHttpConnectionSetAccountInfo;
		/**
		 * The messaging switches are bound in setUserMessaging and the VCO switch in onCreate. The
		 * change handlers disable a switch while its save is in flight, and the save callbacks
		 * enable it again.
		 */
		private SwitchPreference vcoActivationSP, messagingActivationSP, messagingNotificationSP;
		/**
		 * Bound in onResume; holds the video mail divert timeout in seconds.
		 */
		private SeekBarPreference seekbarPreference;
		/**
		 * Last known server values, used as rollback targets by setUserMessagingDefaultValue;
		 * replaced on each successful load or save.
		 */
		private Boolean default_isVideoMailEnabled = false;
		private Boolean default_isNotificationEnabled = false;
		private String default_divertTimeout = "60";
		/**
		 * Hash read in onCreate for the first requests; clearConf reads it again from
		 * configuration before wiping the key.
		 */
		private String hashTemp;
		/**
		 * Address stored before a pending email change. processFinishError restores it and
		 * processFinishSuccess clears it, so each change can be rolled back once at most.
		 */
		private String previousEmailAddress;
		private INgnSipService mSipService;
		/**
		 * Each list is one exclusive choice group; list order gives the index the uncheck branch
		 * uses to check a box again.
		 */
		private ArrayList<CheckBoxPreference> arrayCheckboxTextSizeSettings, arrayCheckboxTextColorSettings;
		private CheckBoxPreference checkBoxPreferenceColorSet1, checkBoxPreferenceColorSet2, checkBoxPreferenceColorSet3, checkBoxPreferenceColorSet4, checkBoxPreferenceColorSet5,checkBoxPreferenceColorSet6, checkBoxPreferenceColorSet7;
		private CheckBoxPreference checkBoxPreferenceSizeSmall, checkBoxPreferenceSizeNormal, checkBoxPreferenceSizeLarge, checkBoxPreferenceSizeXLarge;
		/**
		 * Spinner overlay added in onCreateView and removed by hideLoading.
		 */
		private FrameLayout progress;

		EventBus eventBus = EventBus.builder().addIndex(new MyEventBusIndex()).build();
		/**
		 * Runs for every persisted change while registered between onResume and onPause. That
		 * includes changes made by code, such as the setChecked calls in this class, so several
		 * cases re-enter this method with another key. Keys not listed here are ignored.
		 */
		@Override
        public void onSharedPreferenceChanged(SharedPreferences p_sharedPreferences, String key) {
			Log.d(TAG, "onSharedPreferenceChanged sharedPreferences = " + p_sharedPreferences + "key=" + key);
			switch (key) {
				case "settings_email_address":
						// An empty new value is ignored. The server is told only when a different,
						// non-empty address was already stored, so the first address ever set
						// stays local; the old address is kept for rollback.
						String newEmail = p_sharedPreferences.getString(key, "");
						String previousEmail = mConfigurationService.getString("IVES_EMAIL.", "");
						Log.d(TAG, "Changement adresse mail previousmail: " + previousEmail);
						if(!"".equals(newEmail)) {
							Log.d(TAG, "Email address changed to: " + newEmail);
							// Written before the request is built because
							// storeUserAccountInformation reads the new address back from
							// IVES_EMAIL.
							mConfigurationService.putString("IVES_EMAIL.", newEmail, true);
							emailPreference.setSummary(newEmail);
							if(!TextUtils.equals(previousEmail, newEmail) && !"".equals(previousEmail)){
								RequestIdentifier requestIdentifier = new RequestIdentifier(RequestIdentifier.RequestType.SET_EMAIL_ADDRESS);
								previousEmailAddress = previousEmail;
								storeUserAccountInformation(requestIdentifier);
							}
						}
						break;
				case "settings_account_password":
						// The stored IDENTITY_PASSWORD. is sent as the current password. The null
						// test only guards the log, so the change is requested whatever the new
						// value is.
						String strNewPassword =  p_sharedPreferences.getString(key, "");
						if (strNewPassword != null) {
							Log.d(TAG, "Password changed");
						}
						changePassword(mConfigurationService.getString("IDENTITY_PASSWORD.", ""), strNewPassword);
						break;
				case "settings_flashing_activation":
						Log.d(TAG, "Flash notification changed to Value = " + p_sharedPreferences.getBoolean(key, false));
						// Mirrors the switch into engine configuration; this key only changes when
						// onCreateView kept the switch because the device has a flash.
						mConfigurationService.putBoolean("IVES_FLASHING.", p_sharedPreferences.getBoolean(key,false), true);
						break;
				case "text_size_small":
				case "text_size_normal":
				case "text_size_large":
				case "text_size_xlarge":
						// Checking a size box: the matching box's key names an int array resource
						// whose first element becomes the chat font size, and the key is saved so
						// onCreate can restore it; every other box is unchecked. Each uncheck
						// re-enters this case with false. Example: checking large while normal is
						// checked unchecks normal, and normal's false pass finds large checked and
						// does nothing.
						if (p_sharedPreferences.getBoolean(key, false)) {
							for (int i = 0; i < arrayCheckboxTextSizeSettings.size(); i++) {
								if(arrayCheckboxTextSizeSettings.get(i).getKey() == key) {
									int arrayId = DrawableUtils.getArray(getActivity().getApplicationContext(), arrayCheckboxTextSizeSettings.get(i).getKey());
									// Only the first element is used; an empty array leaves the
									// font settings unchanged.
									int [] array = getResources().getIntArray(arrayId);
									if(array.length > 0) {
										float textSize = array[0];
										Log.d(TAG, "Text size to apply: " + textSize);
										mConfigurationService.putFloat("IVES_TCHAT_FONT_SIZE.", textSize, true);
										mConfigurationService.putString("IVES_TCHAT_FONT_SIZE_SAVED.", arrayCheckboxTextSizeSettings.get(i).getKey(), true);
									}
								} else {
									arrayCheckboxTextSizeSettings.get(i).setChecked(false);
								}
							}
						}
						else {
							boolean hasCheckedItem = false;
							int current = -1;
							for(int i = 0; i < arrayCheckboxTextSizeSettings.size(); i++) {
								if(arrayCheckboxTextSizeSettings.get(i).isChecked()) {
									hasCheckedItem = true;
								}
								if(arrayCheckboxTextSizeSettings.get(i).getKey().equalsIgnoreCase(key)) {
									current = i;
								}
							}
							if(!hasCheckedItem) {
								if(current != -1)
									arrayCheckboxTextSizeSettings.get(current).setChecked(true);
							}
						}
						break;
				case "text_colorset_1":
				case "text_colorset_2":
				case "text_colorset_3":
				case "text_colorset_4":
				case "text_colorset_5":
				case "text_colorset_6":
				case "text_colorset_7":
						// Same exclusive choice for colours. The key names a string array holding
						// the text colour first and the background second, as hex with an optional
						// '#'. Parsing base 16 into Long keeps eight-digit ARGB values: FF000000
						// becomes 4278190080, which is above the int range. The primary and second
						// chat keys get the same pair.
						if (p_sharedPreferences.getBoolean(key, false)) {
							for (int i = 0; i < arrayCheckboxTextColorSettings.size(); i++) {
								if(arrayCheckboxTextColorSettings.get(i).getKey() == key) {
									int arrayId = DrawableUtils.getArray(getActivity().getApplicationContext(), arrayCheckboxTextColorSettings.get(i).getKey());
									String [] array = getResources().getStringArray(arrayId);
									if(array.length > 0) {
										String textColor = array[0];
										String backgroundColor = array[1];
										Log.d(TAG, "Text color: " + textColor + " , text background color: " + backgroundColor);

										Long backgroundColorValue = Long.parseLong(backgroundColor.replace("#", ""), 16);
										Log.d(TAG, "backgroundColor: " + backgroundColorValue);
										Long textColorValue = Long.parseLong(textColor.replace("#", ""), 16);
										Log.d(TAG, "textcolor: " + textColorValue);
										mConfigurationService.putLong("IVES_TCHAT_FONT_BACK_COLOR.", backgroundColorValue, true);
										mConfigurationService.putLong("IVES_SECOND_TCHAT_FONT_BACK_COLOR.", backgroundColorValue, true);
										mConfigurationService.putLong("IVES_TCHAT_FONT_COLOR.", textColorValue, true);
										mConfigurationService.putLong("IVES_SECOND_TCHAT_FONT_COLOR.", textColorValue, true);
										mConfigurationService.putString("IVES_TCHAT_FONT_COLOR_SAVED.", arrayCheckboxTextColorSettings.get(i).getKey(), true);
									}
								} else {
									arrayCheckboxTextColorSettings.get(i).setChecked(false);
								}

							}
						}
						else {
							// If unchecking leaves no colour checked, the same box is checked
							// again, as for sizes.
							boolean hasCheckedItem = false;
							int current = -1;
							for(int i = 0; i < arrayCheckboxTextColorSettings.size(); i++) {
								if(arrayCheckboxTextColorSettings.get(i).isChecked()) {
									hasCheckedItem = true;
								}
								if(arrayCheckboxTextColorSettings.get(i).getKey().equalsIgnoreCase(key)) {
									current = i;
								}
							}
							if(!hasCheckedItem && current != -1) {
								arrayCheckboxTextColorSettings.get(current).setChecked(true);
							}

						}
						break;
				// The two hide options exclude each other: checking one unchecks the other, which
				// re-enters with the other key, finds that box unchecked and stops.
				case "IVES_HIDE_NUMBER_ONCE.":
						if (((CheckBoxPreference) findPreference("IVES_HIDE_NUMBER_ONCE.")).isChecked()) {
							CheckBoxPreference checkBoxPreferencePermanentHide = (CheckBoxPreference) findPreference("IVES_HIDE_NUMBER_EVERYTIME.");
							if (checkBoxPreferencePermanentHide.isChecked())
								checkBoxPreferencePermanentHide.setChecked(false);
						}
						break;

				case "IVES_HIDE_NUMBER_EVERYTIME.":
						if (((CheckBoxPreference) findPreference("IVES_HIDE_NUMBER_EVERYTIME.")).isChecked()) {
							CheckBoxPreference checkBoxPreferenceHideNext = (CheckBoxPreference) findPreference("IVES_HIDE_NUMBER_ONCE.");
							if (checkBoxPreferenceHideNext.isChecked())
								checkBoxPreferenceHideNext.setChecked(false);
						}
						break;
				case "settings_communication_mode":
						Log.d(TAG, "Communication mode changed to Value = " + p_sharedPreferences.getString(key, ""));
						// Before competences have loaded, the new mode stays local.
						if (isCompetenceRequestTerminated) {
							Log.d(TAG, "send to server");
							storeUserCompetences();
						}
						break;
				case "settings_vco_activation":
						Log.d(TAG, "VCO changed to Value = " + p_sharedPreferences.getBoolean(key, false));
						// The switch stays disabled until processFinishSuccess or
						// processFinishError handles SET_SKILL_REQUEST, which handleSetSkill
						// triggers.
						if (isCompetenceRequestTerminated) {
							Log.d(TAG, "send to server");
							vcoActivationSP.setEnabled(false);
							storeUserCompetences();
						}
						break;
				case "settings_video_messaging_activation":
						Log.d(TAG, "Video messaging value changed to = " + p_sharedPreferences.getBoolean(key, false));
						// Each messaging change disables its switch and sends only the field named
						// by its MessagingInformationType; the save callbacks enable both switches
						// again.
						if (isMessagingRequestTerminated) {
							Log.d(TAG, "send to server");
							messagingActivationSP.setEnabled(false);
							RequestIdentifier requestIdentifier = new RequestIdentifier(
									RequestIdentifier.RequestType.SET_MESSAGING_REQUEST,
									RequestIdentifier.MessagingInformationType.MESSAGING_ACTIVATION);
							storeUserMessagingInformation(requestIdentifier);
						}
						break;
				case "settings_video_messaging_notification":
						Log.d(TAG, "Video messaging notification value changed to = " + p_sharedPreferences.getBoolean(key, false));
						if (isMessagingRequestTerminated) {
							Log.d(TAG, "send to server");
							messagingNotificationSP.setEnabled(false);
							RequestIdentifier requestIdentifier = new RequestIdentifier(
									RequestIdentifier.RequestType.SET_MESSAGING_REQUEST,
									RequestIdentifier.MessagingInformationType.MESSAGING_NOTIFICATION);
							storeUserMessagingInformation(requestIdentifier);
						}
						break;
				case "settings_video_messaging_duration":
						Log.d(TAG, "Video messaging duration value changed to = " + p_sharedPreferences.getString(key, "0"));
						// The summary follows the value at once, even before the first load, while
						// the server save waits for the flag.
						seekbarPreference.setSummary(
								p_sharedPreferences.getString(key, "0") + " " +getResources().getString(R.string.seconds));
						if (isMessagingRequestTerminated) {
							Log.d(TAG, "send to server");
							RequestIdentifier requestIdentifier = new RequestIdentifier(
									RequestIdentifier.RequestType.SET_MESSAGING_REQUEST,
									RequestIdentifier.MessagingInformationType.MESSAGING_TIMEOUT);
							storeUserMessagingInformation(requestIdentifier);
						}
						break;
			}


		}

		/**
		 * Maps the two known setSkill strings onto the SET_SKILL_REQUEST success and error paths;
		 * any other string is ignored. With greenrobot's default thread mode it runs on the thread
		 * that posted the event.
		 */
		@Subscribe
		public void handleSetSkill(SetSkillEvent event) {
			if (event.setSkill.equals("event-set-skill-request-success")) {
				RequestIdentifier requestIdentifier = new RequestIdentifier(RequestIdentifier.RequestType.SET_SKILL_REQUEST);
				processFinishSuccess(requestIdentifier);
			} else if (event.setSkill.equals("event-set-skill-request-error")) {
				RequestIdentifier requestIdentifier = new RequestIdentifier(RequestIdentifier.RequestType.SET_SKILL_REQUEST);
				processFinishError(requestIdentifier);
			}
		}

		/**
		 * True only when the whole string matches the platform email pattern.
		 */
		private boolean isValidEmail(String email) {
			return Patterns.EMAIL_ADDRESS.matcher(email).matches();
		}

		/**
		 * Undoes a rejected email change in configuration and in the summary, then forgets the old
		 * address so a second error cannot restore it again.
		 */
		private void restorePreviousEmail() {
			if (previousEmailAddress != null) {
				mConfigurationService.putString("IVES_EMAIL.", previousEmailAddress, true);
				if (emailPreference != null) {
					emailPreference.setSummary(previousEmailAddress);
				}
				previousEmailAddress = null;
			}
		}

		/**
		 * On every edit of the email field, an invalid address tints the field red, sets an error
		 * and disables the dialog's OK button; a valid one clears both and enables the button.
		 * Failures, such as the button not yet being captured, are only logged.
		 */
		private TextWatcher tw = new TextWatcher() {
			public void afterTextChanged(Editable s) {

				try {
					String s1 = s.toString();
					if (!isValidEmail(s1)) {
						etpTextView.getBackground().setColorFilter(getResources().getColor(R.color.red),PorterDuff.Mode.SRC_IN);
						etpTextView.invalidate();
						etpTextView.setError(getString(R.string.settings_invalid_email));
						btnPositiveEmailAddress.setEnabled(false);
					} else {
						etpTextView.setError(null);
						etpTextView.getBackground().clearColorFilter();
						etpTextView.invalidate();
						btnPositiveEmailAddress.setEnabled(true);
					}
				}
				catch (Exception e){
					Log.e(TAG, "Exception e:" + e);
				}

			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		};

		/**
		 * By the time this runs, the preference's own click has already shown its dialog, so for
		 * the email row getDialog returns it and the OK button can be captured for the text
		 * watcher.
		 */
		@Override
		public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
			super.onPreferenceTreeClick(preferenceScreen, preference);
			if (preference.getKey() != null) {
				if (preference.getKey().equals("disconnect_preference")) {
					Log.d(TAG, "OTHER ACCOUNT CLICKED");
					msgBoxDisconnect(this.getActivity());
				} else if (preference.getKey().equals("settings_email_address")){
					if (emailPreference == null) {
						emailPreference = (EditTextPreference) preference;
					}
					alertDlgEmailAddress = (AlertDialog) emailPreference.getDialog();
					btnPositiveEmailAddress = alertDlgEmailAddress.getButton(DialogInterface.BUTTON_POSITIVE);
				} else if (preference.getKey().equals("change_personal_info_preference")) {
					Log.d(TAG, "Change personal info clicked !!!");
					// Both web rows open ScreenTabWebviewDisplay with a title resource id and a
					// relative page string as extras.
					Intent intent = new Intent(getActivity().getApplicationContext(), ScreenTabWebviewDisplay.class);
					intent.putExtra("fr.drasatra.djanah.bundle.extra.title", R.string.Personal_information);
					intent.putExtra("fr.drasatra.djanah.bundle.extra.url", "&page=client/webview_compte.php");
					startActivity(intent);
				} else if (preference.getKey().equals("delete_account")) {
					Log.d(TAG, "delete account clicked !!!");
					Intent intent = new Intent(getActivity().getApplicationContext(), ScreenDeleteAccount.class);
					startActivity(intent);
				} else if (preference.getKey().equals("faq_preference")) {
					Intent intent = new Intent(getActivity().getApplicationContext(), ScreenTabWebviewDisplay.class);
					intent.putExtra("fr.drasatra.djanah.bundle.extra.title", R.string.FAQ);
					intent.putExtra("fr.drasatra.djanah.bundle.extra.url", "&page=client/faq.php");
					startActivity(intent);
				}
			}
			return false;
		}

		/**
		 * Needs alertDlgEmailAddress from an earlier click on the email row; only -805 marks the
		 * field, and other codes just reopen the dialog.
		 */
		private void showEmailDialog(int p_errorCode) {
			// Show the email address dialog again
			alertDlgEmailAddress.show();

			// If the email address already exists, show an error on the field
			if (p_errorCode == -805) {
				etpTextView.getBackground().setColorFilter(getResources().getColor(R.color.red),PorterDuff.Mode.SRC_IN);
				etpTextView.invalidate();
				etpTextView.setError(getString(R.string.Email_already_exists));
			}
		}

		
		
		/**
		 * Confirmation dialog: yes tears the session down and finishes the activity, and no only
		 * cancels the dialog.
		 */
		public void msgBoxDisconnect(Context ctx) {
			CustomAlertDialog.show(ctx, 0, null, ctx.getString(R.string.are_you_sure_you_want_to_disconnect), ctx.getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The SIP service is taken before stopServices, configuration is wiped,
						// then a stack still connecting or terminating is stopped and a registered
						// one is unregistered; a stack in neither state is left alone.
						mSipService = ((Engine) Engine.getInstance()).getSipService();
						((Engine) Engine.getInstance()).stopServices();

						clearConf();

						if (mSipService != null) {
							if (mSipService.getRegistrationState() == NgnSipSession.ConnectionState.CONNECTING || mSipService.getRegistrationState() == NgnSipSession.ConnectionState.TERMINATING)  {
								mSipService.stopStack();
							} else if (mSipService.isRegistered()) {
								mSipService.unRegister();
							}
						}

                        // The static flag on ScreenPreferencesV3 and result code 1 let the caller
                        // tell a disconnect from a normal close, which keeps RESULT_OK.
                        ScreenPreferencesV3.mHasDisconnectBeenPressed = true;
                        getActivity().setResult(1);
                        getActivity().finish();
					}
					
			}, ctx.getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
			});
		}
		/**
		 * Builds the screen from XML, fills account labels from the arguments and restores saved
		 * font choices. It then starts the competence, email and video mail loads together and
		 * registers on the default EventBus.
		 */
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Bundle bundle = getArguments();
			addPreferencesFromResource(R.xml.settings_main_preferences);
			mConfigurationService = Engine.getInstance().getConfigurationService();
			// The account number row shows the bundle value as its title; setAboutInformation
			// fills three more rows the same way.
			getPreferenceManager().findPreference("setting_account_number").setTitle(bundle.getString("preference_account_sip_number"));
			setAboutInformation(bundle);

			checkBoxPreferenceSizeSmall = (CheckBoxPreference)findPreference("text_size_small");
			checkBoxPreferenceSizeNormal = (CheckBoxPreference)findPreference("text_size_normal");
			checkBoxPreferenceSizeLarge = (CheckBoxPreference)findPreference("text_size_large");
			checkBoxPreferenceSizeXLarge = (CheckBoxPreference)findPreference("text_size_xlarge");

			checkBoxPreferenceColorSet1 = (CheckBoxPreference)findPreference("text_colorset_1");
			checkBoxPreferenceColorSet2 = (CheckBoxPreference)findPreference("text_colorset_2");
			checkBoxPreferenceColorSet3 = (CheckBoxPreference)findPreference("text_colorset_3");
			checkBoxPreferenceColorSet4 = (CheckBoxPreference)findPreference("text_colorset_4");
			checkBoxPreferenceColorSet5 = (CheckBoxPreference)findPreference("text_colorset_5");
			checkBoxPreferenceColorSet6 = (CheckBoxPreference)findPreference("text_colorset_6");
			checkBoxPreferenceColorSet7 = (CheckBoxPreference)findPreference("text_colorset_7");

			// The lists are built before the saved keys are restored because both the restore
			// loops and the change handler walk them.
			arrayCheckboxTextSizeSettings = new ArrayList<>();
			Collections.addAll(arrayCheckboxTextSizeSettings, checkBoxPreferenceSizeSmall, checkBoxPreferenceSizeNormal, checkBoxPreferenceSizeLarge, checkBoxPreferenceSizeXLarge);

			arrayCheckboxTextColorSettings = new ArrayList<>();
			Collections.addAll(arrayCheckboxTextColorSettings, checkBoxPreferenceColorSet1, checkBoxPreferenceColorSet2, checkBoxPreferenceColorSet3, checkBoxPreferenceColorSet4, checkBoxPreferenceColorSet5, checkBoxPreferenceColorSet6, checkBoxPreferenceColorSet7);

			// The restore runs before onResume registers the listener, so these setChecked calls
			// do not apply sizes or colours again; a saved key matching no box leaves the boxes as
			// persisted.
			String textSize = mConfigurationService.getString("IVES_TCHAT_FONT_SIZE_SAVED.", null);
			if(textSize != null) {
				Log.d(TAG, "Initlisation textSize= " + textSize);
				for (int i = 0; i < arrayCheckboxTextSizeSettings.size(); i++) {
					if(arrayCheckboxTextSizeSettings.get(i).getKey().equalsIgnoreCase(textSize)){
						arrayCheckboxTextSizeSettings.get(i).setChecked(true);
					}
				}
			}

			String textColor = mConfigurationService.getString("IVES_TCHAT_FONT_COLOR_SAVED.", null);
			if(textColor != null) {
				Log.d(TAG, "Initialisation textColor: " + textColor);
				for (int i = 0; i < arrayCheckboxTextColorSettings.size(); i++) {
					if(arrayCheckboxTextColorSettings.get(i).getKey().equalsIgnoreCase(textColor)){
						arrayCheckboxTextColorSettings.get(i).setChecked(true);
					}
				}
			}

			try {

				// Hash and login are passed to the competence and email loads, while
				// getMessagingValues reads them itself. An exception from any step is logged and
				// the rest of the block is skipped.
				hashTemp = mConfigurationService.getString("IVES_HASHTEMP.", "");
				login = mConfigurationService.getString("PROVISIONING_LOGIN.", "");
				Log.d(TAG, "hashTemp loaded");
				mURLGetInfo = bundle.getString("preference_webview_home");
				getCompetencesValues(hashTemp, login);
				getEmailAddress(hashTemp, mURLGetInfo);
				getMessagingValues();
				// setUserCompetence checks this preference for null in case a reply is handled
				// before the lookup.
				if (ivesCommunicationModeDialogPreference == null) {
					ivesCommunicationModeDialogPreference = (IvesCommunicationModeDialogPreference) getPreferenceManager().findPreference("settings_communication_mode");
				}
				vcoActivationSP = (SwitchPreference) getPreferenceManager().findPreference("settings_vco_activation");
			}
			catch (Exception e){
				Log.e(TAG, "getCompetencesValues failed :" + e.getMessage());
			}

			// Guarded so a repeated onCreate on the same instance does not register twice;
			// onDestroy unregisters.
			if(!EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().register(this);
			}
		}

		/**
		 * Adds the loading overlay over the list; it stays until processFinishSuccess or
		 * processFinishError calls hideLoading. Devices without a camera flash lose the flash
		 * switch, so its key never changes there.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = super.onCreateView(inflater, container, savedInstanceState);
			showLoading((ViewGroup) view);

			Boolean isFlashAvailable = getActivity().getApplicationContext().getPackageManager().hasSystemFeature("android.hardware.camera.flash");
			Log.d(TAG, "Flash available on device: " + isFlashAvailable);

			if(!isFlashAvailable){
				getPreferenceScreen().removePreference((SwitchPreference)getPreferenceManager().findPreference("settings_flashing_activation"));
			}

			return view;
		}

		private void showLoading(ViewGroup view) {

			// Kept in a field so hideLoading can remove this exact view.
			progress = new FrameLayout(view.getContext());
			// WRAP_CONTENT centres the spinner; the overlay itself uses MATCH_PARENT to cover the list.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			progress.addView(new ProgressBar(view.getContext()), params);
			ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			view.addView(progress, params2);
		}

		/**
		 * Does nothing once the view is gone, and removing an overlay that is no longer a child
		 * changes nothing, so repeated calls have no effect.
		 */
		private void hideLoading() {
			ViewGroup view = (ViewGroup) getView();
			if (view != null && progress != null) {
				view.removeView(progress);
			}
		}

        @Override
        public void onResume() {
            super.onResume();
            // The listener is active only while resumed, so edits made by code before this point,
            // like the restore in onCreate, are not handled.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

			// Bound here and labelled with the seconds unit; the duration case and the messaging
			// save read this field.
			seekbarPreference = (SeekBarPreference) getPreferenceManager().findPreference("settings_video_messaging_duration");
			seekbarPreference.setText(getString(R.string.seconds));
        }

        @Override
        public void onPause() {
            super.onPause();
			// Only the TaskHttpConnection requests are cancelled here.
			// Retrofit callbacks keep running and guard their UI work with isAdded().
			if (mTaskHttpConnectionGetUserInfo != null) {
				// cancel(true) is the AsyncTask cancel, which may interrupt a request that is
				// still running.
				mTaskHttpConnectionGetUserInfo.cancel(true);
			}
			if (mTaskHttpConnectionSetSkills != null) {
				mTaskHttpConnectionSetSkills.cancel(true);
			}
			if (mTaskHttpConnectionSetAccountInfo != null) {
				mTaskHttpConnectionSetAccountInfo.cancel(true);
			}
			// Unregistered last, so edits made while paused are not handled.
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

		@Override
		public void onDestroy() {
			super.onDestroy();

			// Pairs with the registration in onCreate.
			EventBus.getDefault().unregister(this);
		}

		private void setAboutInformation(Bundle p_bundle) {
			// Copies three bundle strings into row titles: status, about and stack version.
			String about = p_bundle.getString("preference_account_register");
			getPreferenceManager().findPreference("setting_account_status").setTitle(about);
			getPreferenceManager().findPreference("setting_account_about").setTitle(p_bundle.getString("preference_account_about"));
			getPreferenceManager().findPreference("setting_account_stack_version").setTitle(p_bundle.getString("preference_account_stack_version"));
		}

		private void getCompetencesValues(String p_hashTemp, String p_login) {
			try {

				// Loads the user's competences asynchronously. On success, only entries whose
				// typeComp is Out are applied, in order, so the last such entry wins: [In A, Out
				// B, Out C] applies C. GET_SKILL_REQUEST success then hides the spinner. An HTTP
				// error shows a toast, and a 401 starts a hash renewal whose success path calls
				// this method again with the new hash.
				CompetenceService getCompetenceService = RetrofitClient.getRetrofitInstance().create(CompetenceService.class);
				Call<GetCompetence> call = getCompetenceService.getCompetence(p_login, p_hashTemp);

				call.enqueue(new Callback<GetCompetence>() {
					@Override
					public void onResponse(Call<GetCompetence> call, Response<GetCompetence> response) {

						if(response.isSuccessful()){
							GetCompetence getCompetences = response.body();
							ArrayList<org.fenvavia.imsdroid.Competence.Model.Response> competences = getCompetences.getResponse();

							for(int i = 0; i < competences.size(); i++){
								if(competences.get(i).getTypeComp().equals("Out")){
									setUserCompetence(competences.get(i).getCompetence());
								}
							}

							RequestIdentifier requestIdentifier = new RequestIdentifier(RequestIdentifier.RequestType.GET_SKILL_REQUEST);
							processFinishSuccess(requestIdentifier);
						}
						else {
							Log.d(TAG, "getCompetencesValues finished with error.");
							Log.d(TAG, "No response from API. Error code= " + response.code());

							// Check whether the current activity instance is actually created and has not been destroyed.
							if(getActivity() != null && isAdded()){
								Toast.makeText(getActivity(), NgnApplication.getContext().getString(R.string.settings_get_skills_request_error), Toast.LENGTH_LONG).show();
							}

							if(response.code() == 401){
								RequestIdentifier requestIdentifier = new RequestIdentifier(RequestIdentifier.RequestType.GET_SKILL_REQUEST);
								processFinishErrorHashTemp(requestIdentifier);
							}
						}
					}

					@Override
					public void onFailure(Call<GetCompetence> call, Throwable t) {

						Log.d(TAG, "getCompetencesValue onFailure: " + t.getMessage());

						// Check whether the current activity instance is actually created and has not been destroyed.
						if(getActivity() != null && isAdded()){
							Toast.makeText(getActivity(), NgnApplication.getContext().getString(R.string.settings_get_skills_request_error), Toast.LENGTH_LONG).show();
						}
					}
				});
			} catch (Exception e) {
				Log.e(TAG, "sendUrl2service creation failed 2" + e.getMessage());
			}
		}

		/**
		 * This uses the login field read in onCreate and the hashTemp of the configuration service,
		 * which a renewal replaces. A 401 is handled the same way as in getCompetencesValues.
		 */
		private void getMessagingValues() {
			try {
				VideoMailSettingsService getMessagingService = RetrofitClient.getRetrofitInstance().create(VideoMailSettingsService.class);
				Call<VideoMailSettingsResponse> call = getMessagingService.getVideoMailSettings(login, mConfigurationService.getString("IVES_HASHTEMP.", ""));

				call.enqueue(new Callback<VideoMailSettingsResponse>() {
					@Override
					public void onResponse(Call<VideoMailSettingsResponse> call, Response<VideoMailSettingsResponse> response) {

						if(response.isSuccessful()){
							VideoMailSettingsResponse getMessaging = response.body();
							// The three values become the rollback defaults before the preferences
							// are set, and setUserMessaging then raises the messaging flag;
							// GET_MESSAGING_REQUEST success only hides the spinner.
							Boolean isVideoMailEnabled = getMessaging.getResponse().getEnabled();
							default_isVideoMailEnabled = isVideoMailEnabled;
							Boolean isNotificationEnabled = getMessaging.getResponse().getActiveNotification();
							default_isNotificationEnabled = isNotificationEnabled;
							String timeout = getMessaging.getResponse().getDivertTimeout();
							default_divertTimeout = timeout;

							setUserMessaging(isVideoMailEnabled, isNotificationEnabled, timeout);

							RequestIdentifier requestIdentifier = new RequestIdentifier(RequestIdentifier.RequestType.GET_MESSAGING_REQUEST);
							processFinishSuccess(requestIdentifier);
						}
						else {
							Log.d(TAG, "getMessagingValues finished with error.");
							Log.d(TAG, "No response from API. Error code= " + response.code());

							// Check whether the current activity instance is actually created and has not been destroyed.
							if(getActivity() != null && isAdded()){
								Toast.makeText(getActivity(), NgnApplication.getContext().getString(R.string.settings_get_messaging_error), Toast.LENGTH_LONG).show();
							}

							if(response.code() == 401){
								RequestIdentifier requestIdentifier = new RequestIdentifier(RequestIdentifier.RequestType.GET_MESSAGING_REQUEST);
								processFinishErrorHashTemp(requestIdentifier);
							}
						}
					}

					@Override
					public void onFailure(Call<VideoMailSettingsResponse> call, Throwable t) {

						Log.d(TAG, "getMessagingValues onFailure: " + t.getMessage());

						// Check whether the current activity instance is actually created and has not been destroyed.
						if(getActivity() != null && isAdded()){
							Toast.makeText(getActivity(), NgnApplication.getContext().getString(R.string.settings_get_messaging_error), Toast.LENGTH_LONG).show();
						}
					}
				});
			} catch (Exception e) {
				Log.e(TAG, "getMessagingValues failed: " + e.getMessage());
			}
		}

		private void getEmailAddress(String p_hashTemp, String p_urlHome) {
			try {
				// Requests the stored user info over TaskHttpConnection, with this fragment as
				// delegate for the JSON reply. The query is URL-encoded as a whole, so its
				// separators are escaped too: a hash ab gives
				// update_user_infos.php%3FhashTemp%3Dab%26readUserInfo. The thread pool executor
				// lets it run alongside other tasks.
				StringBuilder url_request = new StringBuilder(p_urlHome).append("&page=ajax/update_user_infos.php");
				url_request.append(URLEncoder.encode(String.format("?hashTemp=%s&readUserInfo", p_hashTemp), "UTF-8"));

				// Starts the query
				RequestIdentifier requestIdentifier = new RequestIdentifier(RequestIdentifier.RequestType.GET_USER_INFO);
				mTaskHttpConnectionGetUserInfo = new TaskHttpConnection(getActivity(), new URI(url_request.toString()), requestIdentifier);
				mTaskHttpConnectionGetUserInfo.delegate = this;
				mTaskHttpConnectionGetUserInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (Exception e) {
				Log.e(TAG ,"Exception while executing getEmailAddress() : " + e.getMessage());
			}
		}

		@Override
		public void processFinishJSON(JSONArray p_array) {
			Log.d(TAG, "processFinishJSON : " + p_array);
			if (p_array != null) {
				try {
					for (int index = 0; index < p_array.length(); ++index) {
						JSONObject response = p_array.getJSONObject(index);

						if (response.has("competence")){

							if (response.has("type_comp")) {
								if (response.getString("type_comp").equals("sortant")) {
									setUserCompetences(response);
								}
							} else {
								setUserCompetence(response.getString("competence"));
							}

							if(!Engine.getAppName().equalsIgnoreCase("canvrs") && response.getString("mediaType") != null){
								String value = response.getString("mediaType");
								NgnMediaType mediaType;
								if(value.equalsIgnoreCase("AT")){
									mediaType = NgnMediaType.AudioT140;
								}
								else if(value.equalsIgnoreCase("AVT")){
									mediaType = NgnMediaType.AudioVideoT140;
								}
								else
									mediaType = NgnMediaType.AudioVideoT140;

								mConfigurationService.putString("IVES_DJANAH_OVERRIDE_MEDIA_TYPE.", mediaType.toString(), true);
							}

						} else if (response.has("mail")) {
							setUserAccountInfo(response);
						}
					}
				} catch (Exception e) {
					Log.d(TAG, "Exception in processFinishJSON : " + e);
				}
			}
		}

		@Override
		public void processJSONError(String p_error){
			Log.d(TAG, "processJSONError: " + p_error);
			if(p_error != null){
				try{
					JSONObject jsonObject = new JSONObject(p_error);
					if (jsonObject.has("code")){
						int response_code = jsonObject.getInt("code");
						if(response_code == -805){
							showEmailDialog(response_code);
						}
					}
				} catch (Exception e) {

				}
			}
		}

		private void setUserCompetences(JSONObject p_competencesObject) {
			// Logs the whole object, then applies its competence string; a missing key is logged
			// and ignored.
			Log.d(TAG, "setUserCompetences : " + p_competencesObject.toString());
			try {
				setUserCompetence(p_competencesObject.getString("competence"));
			} catch (Exception e) {
				Log.d(TAG, "Exception in setUserCompetences : " + e);
			}
		}

		private void setUserCompetence(String p_competence){
			// Set the summary to reflect the new value.
			if(ivesCommunicationModeDialogPreference != null){
				ivesCommunicationModeDialogPreference.setSelectedComp(p_competence);
				ivesCommunicationModeDialogPreference.setSummary(p_competence);
			}
			isCompetenceRequestTerminated = true;
			mConfigurationService.putString("IVES_DJANAH_COMMUNICATION_MODE.", p_competence, true);
		}

		private void setUserMessaging(boolean p_videoMailEnabled, boolean p_notificationEnabled, String p_divertTimeout){
			// A divert timeout above 60 shows its real value in the summary but moves the seek bar
			// only to 60: 90 shows 90 with the seconds label and sets the value 60. A non-numeric
			// timeout throws inside the try after the summary is set. The flag is raised even when
			// setting the preferences failed.
			Log.d(TAG, String.format("setUserMessaging VideoMail enabled: %b / Notification enabled: %b / Timeout: %s",
					p_videoMailEnabled, p_notificationEnabled, p_divertTimeout));
			try{
				messagingActivationSP = (SwitchPreference)getPreferenceManager().findPreference("settings_video_messaging_activation");
				messagingActivationSP.setChecked(p_videoMailEnabled);
				messagingNotificationSP = (SwitchPreference)getPreferenceManager().findPreference("settings_video_messaging_notification");
				messagingNotificationSP.setChecked(p_notificationEnabled);
				seekbarPreference.setSummary(
						p_divertTimeout + " " +getResources().getString(R.string.seconds));
				String toSet = Integer.parseInt(p_divertTimeout) > 60 ? "60" : p_divertTimeout;
				seekbarPreference.setValue(toSet);
			} catch (Exception e){
				Log.d(TAG, "Exception in setUserMessaging : " + e);
			}
			isMessagingRequestTerminated = true;
		}

		private void setUserAccountInfo(JSONObject p_userAccountInfo) {
			// Binds the email row, makes its field an email input with the validating watcher, and
			// shows the server address. setText persists the address, so while the listener is
			// registered this passes through the settings_email_address case, which stores it and
			// sends an update only if a different non-empty address was stored before.
			Log.d(TAG, "setUserAccountInfo: " + p_userAccountInfo.toString());
			try {
				emailPreference = (EditTextPreference) getPreferenceManager().findPreference("settings_email_address");
				String emailAddress = p_userAccountInfo.getString("mail");

				etpTextView = emailPreference.getEditText();
				etpTextView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				etpTextView.addTextChangedListener(tw);

				emailPreference.setSummary(emailAddress);
				emailPreference.setText(emailAddress);

			} catch (Exception e) {
				Log.d(TAG, "Exception in setUserAccountInfo: " + e);
			}
		}

		private void storeUserCompetences() {
			// Does not call the server itself: it saves the selected competence locally and posts
			// StoreCommunicationEvent on the default bus, and this fragment hears the outcome
			// through handleSetSkill.
			try {
				if(ivesCommunicationModeDialogPreference != null) {

					String ownCompetenceValue = ivesCommunicationModeDialogPreference.getSelectedComp();
					mConfigurationService.putString("IVES_DJANAH_COMMUNICATION_MODE.", ownCompetenceValue, true);
					EventBus.getDefault().post(new StoreCommunicationEvent(ownCompetenceValue));
				}
			} catch (Exception e) {
				Log.e(TAG, "storeUserCompetences failed " + e.getMessage());
			}
		}

		private void storeUserMessagingInformation(final RequestIdentifier p_requestIdentifier) {
			// Sends one video mail field: the request's MessagingInformationType picks which one,
			// and the other two stay null. For example, MESSAGING_NOTIFICATION with the switch on
			// sends duration null, active null and notification 1. Hash and login are read from
			// configuration on each call, so a call made after a renewal uses the new hash.
			try {
				String hashTemp = mConfigurationService.getString("IVES_HASHTEMP.", "");
				String login = mConfigurationService.getString("PROVISIONING_LOGIN.", "");

				Integer videoMailDuration = null;
				Integer isVideoMailActive = null;
				Integer isVideoMailNotificationOn = null;

				VideoMailSettingsService setVideoMailService = RetrofitClient.getRetrofitInstance().create(VideoMailSettingsService.class);
				switch (p_requestIdentifier.getmMessagingInformationType()) {
					case MESSAGING_ACTIVATION:
						isVideoMailActive = messagingActivationSP.isChecked() ? 1 : 0;
						break;
					case MESSAGING_NOTIFICATION:
						isVideoMailNotificationOn = messagingNotificationSP.isChecked() ? 1 : 0;
						break;
					case MESSAGING_TIMEOUT:
						videoMailDuration = seekbarPreference.getProgress();
						break;
				}
				Call<VideoMailSettingsResponse> call = setVideoMailService.setVideoMailSettings(login, hashTemp, videoMailDuration, isVideoMailActive, isVideoMailNotificationOn);
				call.enqueue(new Callback<VideoMailSettingsResponse>() {
					@Override
					public void onResponse(Call<VideoMailSettingsResponse> call, Response<VideoMailSettingsResponse> response) {

						// Only failures roll back, and only the field this request carried;
						// whatever the outcome, both messaging switches end up enabled.
						if(response.isSuccessful()){
							Log.d(TAG, "Video Mail settings successfully saved to server.");
							// The server's answer holds the saved settings, the new rollback values.
							VideoMailSettingsResponse saved = response.body();
							default_isVideoMailEnabled = saved.getResponse().getEnabled();
							default_isNotificationEnabled = saved.getResponse().getActiveNotification();
							default_divertTimeout = saved.getResponse().getDivertTimeout();
						}
						else {
							Log.d(TAG, "Unable to save Video Mail settings to server");

							// Check whether the current activity instance is actually created and has not been destroyed.
							if(getActivity() != null && isAdded()){
								Toast.makeText(getActivity(), NgnApplication.getContext().getString(R.string.settings_set_messaging_request_error), Toast.LENGTH_LONG).show();
							}

							setUserMessagingDefaultValue(p_requestIdentifier);
						}

						messagingActivationSP.setEnabled(true);
						messagingNotificationSP.setEnabled(true);
					}

					@Override
					public void onFailure(Call<VideoMailSettingsResponse> call, Throwable t) {

						Log.d(TAG, "Unable to save Video Mail settings to server");

						// Check whether the current activity instance is actually created and has not been destroyed.
						if(getActivity() != null && isAdded()){
							Toast.makeText(getActivity(), NgnApplication.getContext().getString(R.string.settings_set_messaging_request_error), Toast.LENGTH_LONG).show();
						}

						setUserMessagingDefaultValue(p_requestIdentifier);

						messagingActivationSP.setEnabled(true);
						messagingNotificationSP.setEnabled(true);
					}
				});
			} catch (Exception e) {
				Log.e(TAG, "storeUserMessagingInformation failed " + e.getMessage());
			}
		}

		private void setUserMessagingDefaultValue(RequestIdentifier p_requestIdentifier){
			// Puts one preference back to its last server value, chosen by the request's messaging
			// type; each preference is looked up first if it is not yet bound.
			switch (p_requestIdentifier.getmMessagingInformationType()) {
				case MESSAGING_ACTIVATION:
					if(messagingActivationSP == null) {
						messagingActivationSP = (SwitchPreference) getPreferenceManager().findPreference("settings_video_messaging_activation");
					}
					messagingActivationSP.setChecked(default_isVideoMailEnabled);
					break;
				case MESSAGING_NOTIFICATION:
					if(messagingNotificationSP == null) {
						messagingNotificationSP = (SwitchPreference) getPreferenceManager().findPreference("settings_video_messaging_notification");
					}
					messagingNotificationSP.setChecked(default_isNotificationEnabled);
					break;
				case MESSAGING_TIMEOUT:
					if(seekbarPreference == null) {
						seekbarPreference = (SeekBarPreference) getPreferenceManager().findPreference("settings_video_messaging_duration");
					}
					seekbarPreference.setValue(default_divertTimeout);
					break;
			}
		}

		private void storeUserAccountInformation(RequestIdentifier p_requestIdentifier) {
			// Only SET_EMAIL_ADDRESS adds a query: the hash and the new address from
			// configuration, URL-encoded as a whole, so '@' becomes %40 and '?', '=' and '&' are
			// escaped as well. Other request types send the bare page URL. The task reports back
			// to this fragment as its delegate.
			String encodedString = new String();
			try {

				StringBuilder url_request = new StringBuilder(mURLGetInfo).append("&page=ajax/update_user_infos.php");

				switch (p_requestIdentifier.getRequestType()){
					case SET_EMAIL_ADDRESS:
						String newEmail = mConfigurationService
								.getString("IVES_EMAIL.", "");
						encodedString = URLEncoder.encode(String.format(
								"?hashTemp=%s&newEmail=%s"
								, mConfigurationService.getString("IVES_HASHTEMP.", "")
								, newEmail
						), "UTF-8");

						break;
					default:

						break;
				}
				url_request.append(encodedString);
				URI request = new URI(url_request.toString());
				// Starts the query

				Log.d(TAG, "storeUserAccountInformation request: " + p_requestIdentifier.getRequestType());
				mTaskHttpConnectionSetAccountInfo = new TaskHttpConnection(getActivity(), request, p_requestIdentifier);
				mTaskHttpConnectionSetAccountInfo.delegate = this;
				mTaskHttpConnectionSetAccountInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (Exception e) {
				Log.e(TAG, "storeUserCompetences failed " + e.getMessage());
			}
		}

		private void changePassword (String p_currentPassword, String newPassword) {

			// Sends the stored current password and the new one, with the hash and login read from
			// configuration. Success stores the new password under both the identity and
			// provisioning keys before the SIP restart. An HTTP error shows a toast and, on 401,
			// starts a hash renewal with no request identifier. A network failure is only logged.
			String hashTemp = mConfigurationService.getString("IVES_HASHTEMP.", "");
			String login = mConfigurationService.getString("PROVISIONING_LOGIN.", "");

			PasswordService changePasswordService = RetrofitClient.getRetrofitInstance().create(PasswordService.class);
			Call<ChangePasswordResponse> call = changePasswordService.changePassword(login, hashTemp, p_currentPassword, newPassword);

			call.enqueue(new Callback<ChangePasswordResponse>() {

				@Override
				public void onResponse(Call<ChangePasswordResponse> call, Response<ChangePasswordResponse> response) {

					if(response.isSuccessful()){

						ChangePasswordResponse changePassword = response.body();
						Log.d(TAG, "Response is successful: " + changePassword.toString());

						mConfigurationService.putString("IDENTITY_PASSWORD.", newPassword, true);
						mConfigurationService.putString("PROVISIONING_PWD.", newPassword, true);

						// Check whether the current activity instance is actually created and has not been destroyed.
						if(getActivity() != null && isAdded()){
							Toast.makeText(getActivity()
									, getString(R.string.settings_toast_password_success), Toast.LENGTH_LONG).show();
						}

						// After 1 s the SIP stack is restarted and registration runs again, so it
						// uses the new password; true: even within 10 s of the last REGISTER.
						new Handler().postDelayed(new Runnable() {

							public void run() {
								// The service is fetched from the engine when the delayed task
								// runs rather than when it is posted.
								mSipService = ((Engine) Engine.getInstance()).getSipService();
								mSipService.stopStack();
								mSipService.register(NgnApplication.getContext(), true);
							}
						}, 1000);
					} else {
						// Check whether the current activity instance is actually created and has not been destroyed.
						if(getActivity() != null && isAdded()){
							Toast.makeText(getActivity()
									, NgnApplication.getContext().getString(R.string.settings_toast_password_error), Toast.LENGTH_LONG).show();
						}

						Log.d(TAG, "changePassword finished with error.");

						Log.d(TAG, "No response from API. Error code= " + response.code());

						if(response.code() == 401){
							processFinishErrorHashTemp(null);
						}
					}
				}

				@Override
				public void onFailure(Call<ChangePasswordResponse> call, Throwable t) {

					Log.d(TAG, "changePassword onFailure: " + t.getMessage());
				}
			});
		}

		@Override
		public void processFinishSuccess(RequestIdentifier p_requestIdentifier) {

			// Common success sink for the Retrofit loads, the HTTP task and handleSetSkill; every
			// call hides the spinner. Email success forgets the old address so no later error can
			// roll it back, and skill save success enables the VCO switch again.
			hideLoading();

			switch (p_requestIdentifier.getRequestType()){
				case SET_EMAIL_ADDRESS:

					previousEmailAddress = null;
					Toast.makeText(getActivity(), getString(R.string.settings_toast_email_success), Toast.LENGTH_LONG).show();
					break;
				case GET_SKILL_REQUEST:
					Log.d(TAG, "GET_SKILL_REQUEST finished successfully.");
					break;
				case SET_SKILL_REQUEST:
					Log.d(TAG, "SET_SKILL_REQUEST finished successfully.");
					vcoActivationSP.setEnabled(true);
					break;
			}
		}

		@Override
		public void processFinishError(RequestIdentifier p_requestIdentifier) {

			// Common failure sink. Email errors show a toast and restore the previous address;
			// skill load errors show a toast; skill save errors show a toast and enable the VCO
			// switch again. Types not listed only hide the spinner.
			hideLoading();
			Activity activity = getActivity();

			switch (p_requestIdentifier.getRequestType()){
				case SET_EMAIL_ADDRESS:

					// Check whether the current activity instance is actually created and has not been destroyed.
					if(activity != null && isAdded()){
						Toast.makeText(activity, NgnApplication.getContext().getString(R.string.settings_toast_email_error), Toast.LENGTH_LONG).show();
					}
					restorePreviousEmail();
					break;
				case GET_SKILL_REQUEST:
					Log.d(TAG, "GET_SKILL_REQUEST finished with error.");

					// Check whether the current activity instance is actually created and has not been destroyed.
					if(activity != null && isAdded()){
						Toast.makeText(activity, NgnApplication.getContext().getString(R.string.settings_get_skills_request_error), Toast.LENGTH_LONG).show();
					}

					setDefaultUserCompetences();

					break;
				case SET_SKILL_REQUEST:
					Log.d(TAG, "SET_SKILL_REQUEST finished with error.");

					// Check whether the current activity instance is actually created and has not been destroyed.
					if(activity != null && isAdded()){
						Toast.makeText(activity, NgnApplication.getContext().getString(R.string.settings_set_skills_request_error), Toast.LENGTH_LONG).show();
					}

					vcoActivationSP.setEnabled(true);
					break;
			}
		}

		private void setDefaultUserCompetences(){
		}

		@Override
		public void processFinishErrorHashTemp(RequestIdentifier p_requestIdentifier) {
			// Logs which request met an invalid hash, then creates a HashTempRenewal with this
			// fragment as delegate, whose success comes back through processFinishSuccessHashTemp.
			// A null identifier, as sent by changePassword, skips the log.
			if (p_requestIdentifier != null) {
				switch (p_requestIdentifier.getRequestType()){
					case GET_SKILL_REQUEST:
						Log.d(TAG, "GET_SKILL_REQUEST HashTemp invalid.");
						break;
					case SET_SKILL_REQUEST:
						Log.d(TAG, "SET_SKILL_REQUEST Finish HashTemp invalid.");
						break;
					case GET_MESSAGING_REQUEST:
						Log.d(TAG, "GET_MESSAGING_REQUEST HashTemp invalid.");
						break;
					case SET_MESSAGING_REQUEST:
						Log.d(TAG, "SET_MESSAGING_REQUEST HashTemp invalid.");
						break;
				}
			}

			try{
				new HashTempRenewal(getActivity().getApplicationContext(), p_requestIdentifier).delegate = this;
			} catch (Exception e){
				Log.e(TAG,"renewHashTemp failed :" + e.getMessage());
			}
		}
		@Override
		public void processFinishSuccessHashTemp(RequestIdentifier p_requestIdentifier) {
			// Runs the request named by the identifier again with the renewed hash from
			// configuration; other types, such as SET_EMAIL_ADDRESS, do nothing. The loads go
			// through their normal callbacks again, so a second 401 on the competence or video
			// mail load starts another renewal.
			switch (p_requestIdentifier.getRequestType()){
				case GET_SKILL_REQUEST:
					Log.d(TAG, "GET_SKILL_REQUEST HashTemp successfully renewed.");
					getCompetencesValues(mConfigurationService.getString("IVES_HASHTEMP.", ""), login);
					break;
				case SET_SKILL_REQUEST:
					Log.d(TAG, "SET_SKILL_REQUEST HashTemp successfully renewed.");
					storeUserCompetences();
					break;
				case GET_MESSAGING_REQUEST:
					Log.d(TAG, "GET_MESSAGING_REQUEST HashTemp successfully renewed.");
					getMessagingValues();
					break;
				case SET_MESSAGING_REQUEST:
					Log.d(TAG, "SET_MESSAGING_REQUEST HashTemp successfully renewed.");
					storeUserMessagingInformation(p_requestIdentifier);
					break;
				case GET_USER_INFO:
					Log.d(TAG, "GET_USER_INFO HashTemp successfully renewed.");
					getEmailAddress(mConfigurationService.getString("IVES_HASHTEMP.", ""), mURLGetInfo);
					break;
			}
		}

		@Override
		public void processFinishJSON(JSONArray p_array, RequestIdentifier p_requestID) {
			// The request identifier is dropped, so every request's JSON is handled the same way.
			processFinishJSON(p_array);
		}

		/**
		 * Wipes credentials, the hash, cached communication modes, call history and prepaid state,
		 * then posts false events so other screens reset. The push token deletion below uses the
		 * hashTemp field, refreshed from IVES_HASHTEMP. just before that key is cleared. Nothing
		 * is sent unless both the token and that hash are non-empty.
		 */
		public void clearConf() {
			mConfigurationService.putString("IVES_EMAIL.", "", true);
			mConfigurationService.putString("IVES_DJANAH_CONTACTS_VERSION.", "0", true);

			mConfigurationService.putBoolean("IDENTITY_REMEMBER_ME.", false, true);
			mConfigurationService.putString("PROVISIONING_LOGIN.", "", true);
			mConfigurationService.putString("PROVISIONING_PWD.", "", true);

			// The field's current value is the default here, so it keeps its onCreate value when
			// the key is missing.
			hashTemp = mConfigurationService.getString("IVES_HASHTEMP.", hashTemp);
			mConfigurationService.putString("IVES_HASHTEMP.", "", true);

			mConfigurationService.putString("IVES_CALL_HISTORY_HASH.", "", true);
			mConfigurationService.putString("IVES_CALL_HISTORY_HASH_LENGTH.", "", true);

			mConfigurationService.putString("IVES_DJANAH_COMMUNICATION_MODE.", "", true);
			mConfigurationService.putString("IVES_DJANAH_COMMUNICATION_MODE_LIST.", "", true);
			mConfigurationService.putString("IVES_DJANAH_COMMUNICATION_MODE_IMAGES.", "", true);

			// Call history is cleared through its repository using the application context, so the
			// fragment must still be attached to an activity.
			CallHistoryRepository callHistoryRepository = new CallHistoryRepository(getActivity().getApplicationContext());
			callHistoryRepository.clearCallHistory();

			mConfigurationService.putString("IVES_PREPAID_BALANCE.", "", true);
			mConfigurationService.putBoolean("IVES_PREPAID_BALANCE_STATUS.", false, true);

			// Posted on the default bus with false so subscribers elsewhere can reset their state.
			EventBus.getDefault().post(new VideoMailEvent(false));
			EventBus.getDefault().post(new StatusEvent(false));
			EventBus.getDefault().post(new CompetenceEvent(false));
			EventBus.getDefault().post(new PrepaidEvent(false));
			
			try{
				// The token service is started whether or not a token exists; the REST deletion
				// below is separate, and its callbacks only log.
				Intent intent = new Intent(getActivity().getApplicationContext(), DeleteTokenService.class);
				getActivity().startService(intent);	
				
				RestNotificationService restNotificationService = RetrofitClient.getRetrofitInstance().create(RestNotificationService.class);

				String token = mConfigurationService != null ? mConfigurationService.getString ("IVES_FCM_TOKEN", "") : "";
				if(!TextUtils.isEmpty(token) && !TextUtils.isEmpty(hashTemp)) {
					Call<APIBasicResponse> request = restNotificationService.deleteRegistration(token, "android",
							hashTemp);

					request.enqueue(new Callback<APIBasicResponse>() {
						@Override
						public void onResponse(Call<APIBasicResponse> call, Response<APIBasicResponse> response) {
							Log.d(TAG, "Delete push notification token REST request url: " + call.request().url().encodedPath());
							if(!response.isSuccessful()) {
								Log.d(TAG, "Delete push notification token: API returned Error code: " + response.code());
							}
							
						}

						@Override
						public void onFailure(Call<APIBasicResponse> call, Throwable t) {
							Log.d(TAG, "Delete push notification token: onFailure: " + t.getMessage());
							Log.d(TAG, "REST request url: " + call.request().url().encodedPath());
						}
					});

				}
			} catch (Exception e) {
				Log.e(TAG, "Error deleting push notification registration: " + e.getMessage());
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate for it to apply. The intent extras become
		// the fragment's arguments, and replace puts a new fragment into android.R.id.content on
		// every creation.
		setTheme(PreferencesUtils.getThemePreferencesResId());
		if (getActionBar() != null) {
			getActionBar().setTitle(R.string.Settings);
		}

		super.onCreate(savedInstanceState);
        // Default result; the disconnect path overrides it with 1.
        setResult(Activity.RESULT_OK);
		Bundle bundle = getIntent().getExtras();
		SettingsFragment settingsFragment = new SettingsFragment();
		settingsFragment.setArguments(bundle);
		getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();
	}

	@Override
	protected void onPause() {
		Log.v(TAG, "ScreenPreferencesFragmentV3: onPause");
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		Log.v(TAG, "ScreenPreferencesFragmentV3: onDestroy");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
        // Asks the engine's screen service to lock this activity when that service exists.
        if(((Engine) Engine.getInstance()).getScreenService() != null) {
            ((Engine) Engine.getInstance()).getScreenService().lockScreen(this);
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes the screen; other items fall through to the default handling.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
