/*
 * A contact detail screen that shows one contact and lets the user add, edit or delete it through
 * a REST contacts service. The hosting activity must implement DetailContactFragmentCallBack;
 * onAttach stores it, and onActivityCreated reads the arguments bundle to load a contact, prefill
 * a phone number and pick a screen mode. setupScreen switches button visibility and field
 * editability for each mode and records the mode that the save button later checks to choose
 * between adding and editing. Each network action validates the form, tells the host a long
 * request started, enqueues a Retrofit call and, when the call completes, ends the request and on
 * success closes the screen and notifies the host. Native contacts are handed to the system
 * contact editor instead of being edited here.
 */
package org.fenvavia.imsdroid.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.drasatra.djanah.DjanahContactProvider;
import fr.drasatra.djanah.R;
import fr.drasatra.engine.Engine;

import java.util.List;

import org.fenvavia.imsdroid.Contacts.model.AddContactResponse;
import org.fenvavia.imsdroid.Contacts.model.DeleteContactResponse;
import org.fenvavia.imsdroid.Contacts.model.EditContactResponse;
import org.fenvavia.imsdroid.Contacts.retrofit.ContactsService;
import org.fenvavia.imsdroid.Utils.FormValidationUtils;
import org.fenvavia.imsdroid.Utils.RetrofitClient;
import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.model.NgnContact;
import org.fenvavia.ngn.model.NgnEmail;
import org.fenvavia.ngn.services.INgnConfigurationService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The host activity is held in parent from onAttach to onDetach; the Retrofit callbacks check it
 * for null because a response can arrive after the fragment has been detached.
 */
public class DetailContactFragment extends Fragment
{
	/**
	 * Bound in onCreateView; editTextName is the last-name field, and together with
	 * editTextFirstName it builds both the displayed title and the name sent to the server.
	 */
	private EditText editTextName, editTextEmail, editTextPhoneNumber1, editTextPhoneNumber2, editTextPhoneNumber3, editTextFirstName;
	private RelativeLayout containerLayout;
	private RelativeLayout emptyRelativeLayout;
	private ImageButton imageButtonDelete;
	private ImageButton imageButtonSave;
	private ImageButton imageButtonEdit;
	private TextView textViewTitle;

	private AlertDialog alertDialogDelete;
	private DetailContactFragmentCallBack parent;
	/**
	 * Taken from the activity in onAttach and used for showing and hiding the keyboard in
	 * setupScreen and onPause.
	 */
	private InputMethodManager mInputMethodManager;
	private INgnConfigurationService mConfigurationService;

	/**
	 * Passed to parent.onDisplay so the host knows which fragment is showing.
	 */
	public static String DetailContactFragmentTag = "detailcontactfragmenttag";
	private static String TAG = DetailContactFragment.class.getCanonicalName();
	/**
	 * The contact being shown; eraseContent sets it back to null, and edit, delete and the EDIT
	 * and VIEW titles read it.
	 */
	private NgnContact contact;
	/**
	 * Request code passed to startActivityForResult when the system contact editor is launched.
	 */
	static final int EDIT_CONTACT_REQUEST = 1;  // The request code

	public static final String ARG_NGN_CONTACT_ID = "ngncontact";
	public static final String ARG_SCREEN_ACTION = "screenaction";
	/**
	 * Null until setupScreen runs with ADD, EDIT or VIEW; the EMPTY case does not assign it, so it
	 * keeps whatever mode was set before.
	 */
	private ScreenAction screenAction;
	private Context ctx;
	/**
	 * Obtained in onCreateView and used only by setContact to hide the keyboard before the fields
	 * are refilled.
	 */
	private InputMethodManager mKeyboardManager = null;

	public static enum ScreenAction
	{
		ADD,
		EDIT,
		EMPTY,
		VIEW
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{

		// Inflate the layout for this fragment and save root view
		View view =inflater.inflate(R.layout.fragment_contact_detail, container, false);
		// Control and Event Setup
		editTextFirstName = (EditText) view.findViewById(R.id.fragment_contact_detail_firstname);
		editTextName = (EditText) view.findViewById(R.id.fragment_contact_detail_lastname);
		editTextEmail = (EditText) view.findViewById(R.id.fragment_contact_detail_email);
		editTextPhoneNumber1 = (EditText) view.findViewById(R.id.fragment_contact_detail_phonenumber1);
		editTextPhoneNumber2 = (EditText) view.findViewById(R.id.fragment_contact_detail_phonenumber2);
		editTextPhoneNumber3 = (EditText) view.findViewById(R.id.fragment_contact_detail_phonenumber3);
		imageButtonDelete = (ImageButton) view.findViewById(R.id.fragment_contact_detail_delete_button);
		imageButtonSave = (ImageButton) view.findViewById(R.id.fragment_contact_detail_save_button);
		imageButtonEdit = (ImageButton) view.findViewById(R.id.fragment_contact_detail_edit_button);
		containerLayout = (RelativeLayout) view.findViewById(R.id.fragment_contact_detail_container);
		textViewTitle = (TextView) view.findViewById(R.id.fragment_contact_detail_title);
		emptyRelativeLayout = (RelativeLayout) view.findViewById(R.id.fragment_contact_detail_empty_container);
		// getActivity is non-null here because onCreateView runs after onAttach.
		mKeyboardManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		imageButtonSave.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Save dispatches on the current mode; in VIEW, EMPTY or before any mode is set
				// the click does nothing.
				if (screenAction == ScreenAction.ADD)
				{
					addContact();
				}
				else if (screenAction == ScreenAction.EDIT)
				{
					saveContact();
				}
			}
		});

		imageButtonDelete.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The confirmation dialog opens only for a loaded contact with no URI; for any
				// other contact the click has no effect.
				if (contact != null && contact.getURI() == null)
				{

					// Name shown as last name, a space, then first name, matching the screen title
					// built in setupScreen.
					final String fullName = contact.getLastName() + " " + contact.getFirstName();
					final String confirmMessage = getString(R.string.Confirm_contact_delete, fullName);

					final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

					builder.setTitle(R.string.Delete_contact).setMessage(confirmMessage)

						    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface p_Dialog, int p_WhichButton)
								{
									deleteContact();
								}
							})
		

					.setNegativeButton(getString(R.string.no), null); // do
																					// nothing

					alertDialogDelete = builder.create();
					alertDialogDelete.show();

				}
			}
		});

		imageButtonEdit.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// NATIVE contacts are edited in the system contacts editor using their URI; every
				// other type switches this screen to EDIT, but only while the network service
				// reports a connection.
				if (contact != null && contact.getTypeContact().equals(NgnContact.TypeContact.NATIVE))
				{
					Intent intent = new Intent(Intent.ACTION_EDIT);
					Uri contactUri = contact.getURI();
					intent.setDataAndType(contactUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
					// Asks the contacts editor to finish once the save completes, so control comes
					// back to this screen.
					intent.putExtra("finishActivityOnSaveCompleted", true);
					// Started from the fragment rather than the activity so the result is routed
					// back to this fragment with EDIT_CONTACT_REQUEST.
					DetailContactFragment.this.startActivityForResult(intent, EDIT_CONTACT_REQUEST);
				}
				else
				{
					if(checkNetwork())
						setupScreen(ScreenAction.EDIT);
				}
			}
		});
		return view;
	}

	@Override
	public void onAttach(Activity activity)
	{

		super.onAttach(activity);

		// Attaching to an activity that does not implement the callback interface fails at once
		// with a ClassCastException.
		if (!(activity instanceof DetailContactFragmentCallBack))
		{
			throw new ClassCastException(activity.toString() + " must implement MyListFragment.OnItemSelectedListener");
		}
		this.parent = (DetailContactFragmentCallBack) activity;
		mInputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		ctx = getActivity();
		final Bundle bundle = this.getArguments();
		if (bundle != null)
		{
			final Bundle argumentsBundle = bundle;
			// Order matters: setContact clears every field through eraseContent, so the phone
			// number must be applied after it, and setupScreen must come last because the EDIT and
			// VIEW cases read the contact for the title.
			if ( argumentsBundle.containsKey(ARG_NGN_CONTACT_ID))
			{
				setContact( (NgnContact) argumentsBundle.getParcelable(ARG_NGN_CONTACT_ID));
			}
			if ( argumentsBundle.containsKey("phoneNumber"))
			{
				setPhoneNumber( argumentsBundle.getString("phoneNumber") );
			}
			if ( argumentsBundle.containsKey(ARG_SCREEN_ACTION))
			{
				setupScreen( (ScreenAction) argumentsBundle.getSerializable(ARG_SCREEN_ACTION));
			}
		}

		// Fetched after the arguments are applied; only the add, save and delete calls read it.
		mConfigurationService = Engine.getInstance().getConfigurationService();
		this.parent.onDisplay(DetailContactFragmentTag);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Hides the keyboard on pause, using the first-name field's window token to identify the
		// window.
		mInputMethodManager.hideSoftInputFromWindow(editTextFirstName.getWindowToken(), 0);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		if (this.parent != null)
		{
			this.parent = null;
		}
	}

	/**
	 * Sets the primary phone number field
	 */
	public void setPhoneNumber(String p_phoneNumber)
	{
		editTextPhoneNumber1.setText(p_phoneNumber);
	}

	/**
	 * Hides the keyboard, clears the form and then stores and shows the new contact; the
	 * assignment must follow eraseContent because that method resets contact to null.
	 */
	public void setContact(NgnContact p_contact)
	{
		mKeyboardManager.hideSoftInputFromWindow(editTextFirstName.getWindowToken(), 0);
		containerLayout.requestFocus();
		eraseContent();
		contact = p_contact;
		displayContact();
	}

	/**
	 * Clears the title, every text field and the contact reference, but leaves field enabled state
	 * and screenAction unchanged.
	 */
	public void eraseContent()
	{
		containerLayout.requestFocus();
		contact = null;
		textViewTitle.setText("");
		editTextFirstName.setText("");
		editTextName.setText("");
		editTextEmail.setText("");
		editTextPhoneNumber1.setText("");
		editTextPhoneNumber2.setText("");
		editTextPhoneNumber3.setText("");
	}

	/**
	 * Only the first email address is shown; an empty list leaves the email field blank as
	 * eraseContent left it.
	 */
	private void displayContact()
	{
		editTextFirstName.setText(contact.getFirstName());
		editTextName.setText(contact.getLastName());
		List<NgnEmail> emails = contact.getEmails();
		if (emails.size() > 0)
		{
			NgnEmail email = emails.get(0);
			editTextEmail.setText(email.getValue());
		}
		editTextPhoneNumber1.setText(contact.getPrimaryNumber());
		editTextPhoneNumber2.setText(contact.getSecondNumber());
		editTextPhoneNumber3.setText(contact.getThirdNumber());
	}

	/**
	 * Sends the delete request for the current contact id and, on success, ends the progress
	 * indicator, closes the screen and passes the deleted contact to the host.
	 */
	private void deleteContact(){
		parent.onLongRequestStarted();
		try
		{
			// Both stored values default to an empty string when absent and go with every contacts
			// request.
			String myHashTemp = mConfigurationService.getString("IVES_HASHTEMP.", "");
			String myLogin = mConfigurationService.getString("PROVISIONING_LOGIN.", "");

			// enqueue runs the request asynchronously; Retrofit on Android delivers onResponse and
			// onFailure on the main thread, so the views and the host can be touched there.
			RetrofitClient.getRetrofitInstance().create(ContactsService.class)
					.deleteContact(myLogin, contact.getId(), myHashTemp)
					.enqueue(new Callback<DeleteContactResponse>() {

						@Override
						public void onResponse(Call<DeleteContactResponse> call, Response<DeleteContactResponse> response) {

							Log.d(TAG, "REST request url: " + call.request().url().encodedPath());
							// Once detached, the callback returns without telling the host that
							// the request ended.
							if (parent == null) return;
							if(response.isSuccessful()) {
								Log.d(TAG ,"DELETE_CONTACT finished successfully.");
								// The host is told in this order: request ended, close the screen,
								// then the deleted contact.
								parent.onLongRequestEnded();
								parent.onCloseRequest();
								parent.onContactDelete(contact);
							}else {
								Log.d(TAG,"DELETE_CONTACT finished with error.");
								parent.onLongRequestEnded();
								Log.d(TAG,"No response from API. Error code= " + response.code());
								int swi = response.code();
								switch (swi)
								{
									default:
										break;
								}
							}
						}

						@Override
						public void onFailure(Call<DeleteContactResponse> call, Throwable t) {
							Log.d(TAG,"onFailure: " + t.getMessage());
							Log.d(TAG, "REST request url: " + call.request().url().encodedPath());
							if (parent == null) return;
							parent.onLongRequestEnded();
						}
					});
		}
		catch (Exception ex){
			// Only failures while building or enqueuing the request land here; network errors
			// arrive through onFailure instead.
			Log.e(TAG, "deleteContact failed :" + ex.getMessage());
			parent.onLongRequestEnded();
		}
	}

	/**
	 * Nothing is sent if validation fails; the invalid fields then show their errors and the host
	 * is never told a request started.
	 */
	private void saveContact(){

		if (setupValidation())
		{
			parent.onLongRequestStarted();
			try
			{
				final String email = editTextEmail.getText().toString();
				final String phone1 = editTextPhoneNumber1.getText().toString();
				final String phone2 = editTextPhoneNumber2.getText().toString();
				final String phone3 = editTextPhoneNumber3.getText().toString();
				// Captured now because the callback runs later, when the contact field may already
				// hold something else.
				final NgnContact editedContact = contact;
				// Sent as last name, a comma, then first name; for example last name Doe and first
				// name Jane give "Doe,Jane".
				final String fullName = editTextName.getText().toString() + "," + editTextFirstName.getText().toString();

				String myHashTemp = mConfigurationService.getString("IVES_HASHTEMP.", "");
				String myLogin = mConfigurationService.getString("PROVISIONING_LOGIN.", "");

				// The service takes the numbers in the order phone2, phone3, phone1, so the
				// primary field goes last.
				RetrofitClient.getRetrofitInstance().create(ContactsService.class)
						.editContact(myLogin, contact.getId(), myHashTemp, fullName, email, phone2, phone3, phone1)
						.enqueue(new Callback<EditContactResponse>() {

							@Override
							public void onResponse(Call<EditContactResponse> call, Response<EditContactResponse> response) {

								//check request
								Log.d(TAG, "REST request url: " + call.request().url().encodedPath());
								if (response.isSuccessful()) {
									Log.d(TAG, "SAVE_CONTACT finished successfully.");
									// Update the local contact: full name, email and phone numbers
									ContentValues contactValues = new ContentValues();
									// After the server accepts the change, the matching row in the
									// local contact provider is updated with the same values.
									contactValues.put("DJANAH_CONTACT_NAME", fullName);
									contactValues.put("DJANAH_CONTACT_EMAIL", email);
									// An empty phone field is left out of the update so the stored
									// value stays; name and email are always written, even when
									// blank.
									if (!phone2.isEmpty()){
										contactValues.put("DJANAH_CONTACT_MAIN_PHONE", phone2);
									}
									if (!phone3.isEmpty()){
										contactValues.put("DJANAH_CONTACT_MOBILE_PHONE", phone3);
									}
									if (!phone1.isEmpty()){
										contactValues.put("DJANAH_CONTACT_SIP", phone1);
									}
									// The row URI is the provider's content URI with the contact
									// id appended, for example id 42 gives CONTENT_URI followed by
									// /42.
									Uri mContactUri = ContentUris.withAppendedId(
											DjanahContactProvider.CONTENT_URI,
											editedContact.getId());
									NgnApplication.getContext().getContentResolver().update(mContactUri, contactValues, null, null);

									NgnApplication.getContext().getContentResolver().update(mContactUri, contactValues, null, null);
									// The local update runs before this check, so it is stored
									// even when the fragment has already been detached.
									if (parent == null) return;
									parent.onLongRequestEnded();
									parent.onCloseRequest();
									parent.onContactChange();
								} else {
									Log.d(TAG, "SAVE_CONTACT finished with error.");
									if (parent == null) return;
									parent.onLongRequestEnded();
									Log.d(TAG,"No response from API. Error code= " + response.code());
									int swi = response.code();
									switch (swi) {
										default:
											break;
									}
								}

							}

							@Override
							public void onFailure(Call<EditContactResponse> call, Throwable t) {
								Log.d(TAG,"onFailure: " + t.getMessage());
								Log.d(TAG, "REST request url: " + call.request().url().encodedPath());
								if (parent == null) return;
								parent.onLongRequestEnded();
							}
						});

			}
			catch (Exception ex)
			{
				Log.e(TAG, "saveContact failed :" + ex.getMessage());
				parent.onLongRequestEnded();
			}
		}
	}

	/** Called when the user clicks the save button in ADD mode */
	private void addContact() {

		if (setupValidation())
		{
			parent.onLongRequestStarted();
			try {

				String email = editTextEmail.getText().toString();
				String phone1 = editTextPhoneNumber1.getText().toString();
				String phone2 = editTextPhoneNumber2.getText().toString();
				String phone3 = editTextPhoneNumber3.getText().toString();
				String fullName = editTextName.getText().toString() + "," + editTextFirstName.getText().toString();

				String myHashTemp = mConfigurationService.getString("IVES_HASHTEMP.", "");
				String myLogin = mConfigurationService.getString("PROVISIONING_LOGIN.", "");

				RetrofitClient.getRetrofitInstance().create(ContactsService.class)
						.addContact(myLogin, myHashTemp, fullName, email, phone2, phone3, phone1).
						enqueue(new Callback<AddContactResponse>() {

							@Override
							public void onResponse(Call<AddContactResponse> call, Response<AddContactResponse> response) {

								//check request
								Log.d(TAG, "REST request url: " + call.request().url().encodedPath());
								if (parent == null) return;
								if(response.isSuccessful()) {
									// For a successful response the parsed body is logged before
									// the host is notified.
									AddContactResponse serverReponse = response.body();
									Log.d(TAG,"ADD_CONTACT Response is successful: " + serverReponse.toString());
									parent.onLongRequestEnded();
									parent.onCloseRequest();
									parent.onContactAdd();
								}else {
									Log.d(TAG,"ADD_CONTACT finished with error.");
									parent.onLongRequestEnded();
									Log.d(TAG,"No response from API. Error code= " + response.code());
									int swi = response.code();
									switch (swi)
									{
										default:
											break;
									}
								}

							}

							@Override
							public void onFailure(Call<AddContactResponse> call, Throwable t) {
								Log.d(TAG,"onFailure: " + t.getMessage());
								Log.d(TAG, "REST request url: " + call.request().url().encodedPath());
								if (parent == null) return;
								parent.onLongRequestEnded();
							}
						});

			}
			catch (Exception ex)
			{
				Log.e(TAG, "addContact failed :" + ex.getMessage());
				parent.onLongRequestEnded();
			}
		}
	}

	/**
	 * Implemented by the host activity; the fragment reports progress start and end, close
	 * requests, the screen being displayed and the result of add, change or delete through it.
	 */
	public static interface DetailContactFragmentCallBack
	{
		void onCloseRequest();
		void onLongRequestStarted();
		void onLongRequestEnded();
		void onContactDelete( NgnContact p_Contact);
		void onContactAdd();
		void onContactChange();
		void onDisplay( String fragmentname);
	}

	/**
	 * Applies a mode to the buttons, title, containers and field editability; callers must run it
	 * after setContact for EDIT and VIEW because those cases read the contact.
	 */
	public void setupScreen(ScreenAction p_Action)
	{
		Log.d(TAG, "setupScreen: " + p_Action.name());
		switch (p_Action)
		{
		case ADD:
			screenAction = ScreenAction.ADD;
			imageButtonDelete.setVisibility(View.GONE);
			imageButtonSave.setVisibility(View.VISIBLE);
			imageButtonEdit.setVisibility(View.GONE);
			textViewTitle.setText(getString(R.string.Add_contact));
			containerLayout.setVisibility(View.VISIBLE);
			emptyRelativeLayout.setVisibility(View.GONE);
			setEditableFields();
			try
			{
				// SHOW_FORCED opens the keyboard for the first-name field; any exception is only
				// logged so the mode switch still finishes.
				mInputMethodManager.showSoftInput(editTextFirstName, InputMethodManager.SHOW_FORCED);
			}
			catch (Exception ex)
			{
				Log.d(TAG, "Exception: " + ex);
			}
			break;
		case EDIT:
			screenAction = ScreenAction.EDIT;
			// The delete button shows in EDIT only for a contact with no URI, the same test the
			// delete click uses.
			if (contact != null && contact.getURI() != null)
			{
				imageButtonDelete.setVisibility(View.GONE);
			}
			else
			{
				imageButtonDelete.setVisibility(View.VISIBLE);
			}
			imageButtonSave.setVisibility(View.VISIBLE);
			imageButtonEdit.setVisibility(View.GONE);
			String firstName = contact.getLastName() + " " + contact.getFirstName();
			textViewTitle.setText(firstName);
			containerLayout.setVisibility(View.VISIBLE);
			emptyRelativeLayout.setVisibility(View.GONE);
			setEditableFields();
			break;
		case VIEW:
			screenAction = ScreenAction.VIEW;
			imageButtonDelete.setVisibility(View.GONE);
			imageButtonSave.setVisibility(View.GONE);

			// DJANAH_PROFIL contacts get no edit button in VIEW; every other type does.
			if (contact != null && contact.getTypeContact().equals(NgnContact.TypeContact.DJANAH_PROFIL))
			{
				imageButtonEdit.setVisibility(View.GONE);
			}
			else
			{
				imageButtonEdit.setVisibility(View.VISIBLE);
			}

			String emailTitle;
			emailTitle = contact.getLastName() + " " + contact.getFirstName();
			textViewTitle.setText(emailTitle);
			containerLayout.setVisibility(View.VISIBLE);
			emptyRelativeLayout.setVisibility(View.GONE);
			setReadOnlyFields();
			break;
		// EMPTY hides the form, shows the placeholder layout and hides the keyboard, without
		// touching the contact or the mode.
		case EMPTY:
			containerLayout.setVisibility(View.GONE);
			emptyRelativeLayout.setVisibility(View.VISIBLE);
			try
			{
				mInputMethodManager.hideSoftInputFromWindow(editTextFirstName.getWindowToken(), 0);
			}
			catch (Exception ex)
			{
				Log.d(TAG, "Exception: " + ex);
			}
		default:
			break;
		}
	}


	/**
	 * Every check runs instead of stopping at the first failure, so all invalid fields show their
	 * errors at once. Last name and the first phone number are required, the phone number must
	 * also be valid, and email and the other two numbers are checked only when not empty.
	 */
	private boolean setupValidation()
	{

		Boolean result = true;

		if ( editTextName.getText().length() == 0)
		{
			editTextName.setError(getString(R.string.Mandatory_field));
			result = false;
		}
		if (editTextEmail.getText().toString().length() > 0  && !FormValidationUtils.isValidEmail(editTextEmail.getText().toString()))
		{
			editTextEmail.setError(getString(R.string.settings_invalid_email));
			result = false;
		}
		if (editTextPhoneNumber1.getText().toString().length() == 0)
		{
			editTextPhoneNumber1.setError(getString(R.string.Mandatory_field));
			result = false;
		}
		else if (!FormValidationUtils.isValidPhoneNumber(editTextPhoneNumber1.getText().toString()))
		{
			editTextPhoneNumber1.setError(getString(R.string.Invalid_phonenumber));
			result = false;
		}

		if (editTextPhoneNumber2.getText().toString().length() > 0  && !FormValidationUtils.isValidPhoneNumber(editTextPhoneNumber2.getText().toString()))
		{
			editTextPhoneNumber2.setError(getString(R.string.Invalid_phonenumber));
			result = false;
		}

		if (editTextPhoneNumber3.getText().toString().length() > 0  && !FormValidationUtils.isValidPhoneNumber(editTextPhoneNumber3.getText().toString()))
		{
			editTextPhoneNumber3.setError(getString(R.string.Invalid_phonenumber));
			result = false;
		}
		return result;
	}

	/**
	 * VIEW mode disables all six fields so they only display values.
	 */
	private void setReadOnlyFields()
	{
		editTextFirstName.setEnabled(false);
		editTextName.setEnabled(false);
		editTextEmail.setEnabled(false);
		editTextPhoneNumber1.setEnabled(false);
		editTextPhoneNumber2.setEnabled(false);
		editTextPhoneNumber3.setEnabled(false);

	}

	/**
	 * Enables all six fields and puts focus on the first name so typing starts there.
	 */
	private void setEditableFields()
	{
		editTextFirstName.setEnabled(true);
		editTextFirstName.requestFocus();
		editTextName.setEnabled(true);
		editTextEmail.setEnabled(true);
		editTextPhoneNumber1.setEnabled(true);
		editTextPhoneNumber2.setEnabled(true);
		editTextPhoneNumber3.setEnabled(true);
	}

	public ScreenAction getScreenAction()
	{
		return screenAction;
	}

	/**
	 * Shows a long toast and returns false when the network service reports no connection.
	 */
	private Boolean checkNetwork(){
		if(!NgnEngine.getInstance().getNetworkService().IsConnected()) {
			Toast.makeText(getActivity(), getString(R.string.Network_required_to_complete_action), Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

}
