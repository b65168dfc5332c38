package org.fenvavia.ngn.services.impl;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.model.NgnContact;
import org.fenvavia.ngn.model.NgnPhoneNumber;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnCallbackFunc;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.ngn.utils.NgnObservableList;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.ngn.utils.NgnUriUtils;

/**
 * The contacts the user can call: those of the device's address book that have a phone number, and
 * the service's contacts that the application keeps in its own provider
 * (content://&lt;IVES_CONTACT_PROVIDER&gt;contacts). A load runs in the background, replaces the
 * observable list, sorted by display name, and then calls the end-of-load callback with this
 * service. Once started, any change in either source loads again.
 */
public class NgnContactService extends NgnBaseService {
	private static final String TAG = NgnContactService.class.getCanonicalName();

	private static final String PROVIDER_SUFFIX = "contacts";
	private static final String SORT_BY_FIRST_NAME = "firstname";

	// Columns of the application's contact provider
	private static final String COLUMN_ID = "DJANAH_CONTACT_ID";
	private static final String COLUMN_NAME = "DJANAH_CONTACT_NAME";
	private static final String COLUMN_SIP = "DJANAH_CONTACT_SIP";
	private static final String COLUMN_MAIN_PHONE = "DJANAH_CONTACT_MAIN_PHONE";
	private static final String COLUMN_MOBILE_PHONE = "DJANAH_CONTACT_MOBILE_PHONE";
	private static final String COLUMN_EMAIL = "DJANAH_CONTACT_EMAIL";

	private final INgnConfigurationService mConfigurationService;
	private final NgnObservableList<NgnContact> mContacts = new NgnObservableList<NgnContact>();
	private NgnCallbackFunc mOnEndLoadCallback;
	private ContentObserver mContentObserver;
	private boolean mObservingDeviceContacts = false;
	private boolean mReady = false;
	private boolean mLoading = false;
	private boolean mLoadPending = false;

	public NgnContactService(INgnConfigurationService configurationService) {
		super();
		mConfigurationService = configurationService;
	}

	@Override
	public synchronized boolean start() {
		Log.d(TAG, "starting...");
		final ContentResolver resolver = NgnApplication.getContext().getContentResolver();
		if (mContentObserver == null) {
			mContentObserver = new ContentObserver(null) {
				@Override
				public void onChange(boolean selfChange) {
					Log.d(TAG, "Contacts changed");
					load();
				}
			};
			resolver.registerContentObserver(getProviderUri(), true, mContentObserver);
		}
		if (!mObservingDeviceContacts && canReadDeviceContacts()) {
			resolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContentObserver);
			mObservingDeviceContacts = true;
		}
		return true;
	}

	@Override
	public synchronized boolean stop() {
		Log.d(TAG, "stopping...");
		if (mContentObserver != null) {
			NgnApplication.getContext().getContentResolver().unregisterContentObserver(mContentObserver);
			mContentObserver = null;
			mObservingDeviceContacts = false;
		}
		return true;
	}

	public boolean isReady() {
		return mReady;
	}

	public NgnObservableList<NgnContact> getObservableContacts() {
		return mContacts;
	}

	public void setOnEndLoadCallback(NgnCallbackFunc callback) {
		mOnEndLoadCallback = callback;
	}

	/**
	 * Starts a load in the background. A load asked for while one runs is done right after it.
	 */
	public synchronized boolean load() {
		if (mLoading) {
			mLoadPending = true;
			return false;
		}
		mLoading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean again = true;
				while (again) {
					final List<NgnContact> contacts = readContacts();
					mContacts.setList(contacts);
					mReady = true;
					Log.d(TAG, contacts.size() + " contacts loaded");
					final NgnCallbackFunc callback = mOnEndLoadCallback;
					if (callback != null) {
						callback.callback(NgnContactService.this);
					}
					synchronized (NgnContactService.this) {
						again = mLoadPending;
						mLoadPending = false;
						mLoading = again;
					}
				}
			}
		}, TAG).start();
		return true;
	}

	/**
	 * The contact whose user part of the URI is one of its numbers.
	 */
	public NgnContact getContactByUri(String uri) {
		return getContactByPhoneNumber(NgnUriUtils.getUserName(uri));
	}

	/**
	 * The first contact with a number that matches, phone numbers being compared as dialled
	 * ("01 23 45 67 89" matches "+33 1 23 45 67 89") and SIP numbers by their user part; null if
	 * none.
	 */
	public NgnContact getContactByPhoneNumber(String number) {
		if (NgnStringUtils.isNullOrEmpty(number)) {
			return null;
		}
		final String wanted = NgnUriUtils.getUserName(number);
		final boolean wantedIsPhoneNumber = NgnUriUtils.getValidPhoneNumber(wanted) != null;
		for (NgnContact contact : mContacts.getList()) {
			for (NgnPhoneNumber phoneNumber : contact.getPhoneNumbers()) {
				final String other = NgnUriUtils.getUserName(phoneNumber.getNumber());
				if (wanted.equalsIgnoreCase(other)
						|| (wantedIsPhoneNumber && NgnUriUtils.getValidPhoneNumber(other) != null && PhoneNumberUtils.compare(wanted, other))) {
					return contact;
				}
			}
		}
		return null;
	}

	private Uri getProviderUri() {
		final String provider = mConfigurationService.getString(NgnConfigurationEntry.IVES_CONTACT_PROVIDER, NgnApplication.getContext().getPackageName());
		return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + provider + PROVIDER_SUFFIX);
	}

	private boolean canReadDeviceContacts() {
		return ContextCompat.checkSelfPermission(NgnApplication.getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
	}

	private List<NgnContact> readContacts() {
		final boolean byFirstName = SORT_BY_FIRST_NAME.equals(mConfigurationService.getString(NgnConfigurationEntry.IVES_CONTACT_SORT_METHOD, ""));
		final List<NgnContact> contacts = new ArrayList<NgnContact>();
		if (canReadDeviceContacts()) {
			readDeviceContacts(contacts, byFirstName);
		}
		readServiceContacts(contacts, byFirstName);
		Collections.sort(contacts, new Comparator<NgnContact>() {
			@Override
			public int compare(NgnContact c1, NgnContact c2) {
				return c1.getDisplayName().compareToIgnoreCase(c2.getDisplayName());
			}
		});
		return contacts;
	}

	private static String getDisplayName(String firstName, String lastName, boolean byFirstName) {
		return (byFirstName ? firstName + " " + lastName : lastName + " " + firstName).trim();
	}

	/**
	 * One pass over the address book's data rows (names, numbers, e-mails, photos), gathered by
	 * contact.
	 */
	private void readDeviceContacts(List<NgnContact> contacts, boolean byFirstName) {
		final String[] projection = {
				ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1,
				ContactsContract.Data.DATA2, ContactsContract.Data.DATA3, ContactsContract.Data.DATA4, ContactsContract.Data.DATA15 };
		final String selection = ContactsContract.Data.MIMETYPE + " IN (?,?,?,?)";
		final String[] selectionArgs = {
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE };
		final Map<Long, DeviceContact> byId = new LinkedHashMap<Long, DeviceContact>();
		try (Cursor cursor = NgnApplication.getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null)) {
			while (cursor != null && cursor.moveToNext()) {
				final long id = cursor.getLong(0);
				final String mimeType = cursor.getString(1);
				DeviceContact contact = byId.get(id);
				if (contact == null) {
					contact = new DeviceContact();
					byId.put(id, contact);
				}
				if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
					contact.displayName = cursor.getString(2);
					contact.firstName = cursor.getString(3);
					contact.lastName = cursor.getString(4);
					contact.title = cursor.getString(5);
				} else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
					contact.numbers.add(cursor.getString(2));
				} else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
					contact.emails.add(cursor.getString(2));
				} else if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
					final byte[] photo = cursor.getBlob(6);
					if (photo != null) {
						contact.photo = BitmapFactory.decodeByteArray(photo, 0, photo.length);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot read the device contacts: " + e.getMessage());
		}
		for (Map.Entry<Long, DeviceContact> entry : byId.entrySet()) {
			final DeviceContact c = entry.getValue();
			if (c.numbers.isEmpty()) {
				continue;
			}
			if (NgnStringUtils.isNullOrEmpty(c.firstName) && NgnStringUtils.isNullOrEmpty(c.lastName)) {
				c.lastName = NgnStringUtils.isNullOrEmpty(c.displayName) ? c.numbers.get(0) : c.displayName;
			}
			final String firstName = c.firstName == null ? "" : c.firstName;
			final String lastName = c.lastName == null ? "" : c.lastName;
			contacts.add(new NgnContact(entry.getKey().intValue(), NgnContact.TypeContact.NATIVE,
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, entry.getKey()), c.title, firstName, lastName,
					getDisplayName(firstName, lastName, byFirstName), c.numbers, c.emails, c.photo));
		}
	}

	/**
	 * The service's contacts; their name is stored as "Last,First".
	 */
	private void readServiceContacts(List<NgnContact> contacts, boolean byFirstName) {
		try (Cursor cursor = NgnApplication.getContext().getContentResolver().query(getProviderUri(), null, null, null, null)) {
			while (cursor != null && cursor.moveToNext()) {
				final String name = getString(cursor, COLUMN_NAME);
				final int comma = name.indexOf(',');
				final String lastName = (comma < 0 ? name : name.substring(0, comma)).trim();
				final String firstName = (comma < 0 ? "" : name.substring(comma + 1)).trim();
				final List<String> numbers = new ArrayList<String>();
				numbers.add(getString(cursor, COLUMN_SIP));
				numbers.add(getString(cursor, COLUMN_MAIN_PHONE));
				numbers.add(getString(cursor, COLUMN_MOBILE_PHONE));
				final List<String> emails = new ArrayList<String>();
				emails.add(getString(cursor, COLUMN_EMAIL));
				contacts.add(new NgnContact(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)), NgnContact.TypeContact.DJANAH, null, "",
						firstName, lastName, getDisplayName(firstName, lastName, byFirstName), numbers, emails, null));
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot read the service contacts: " + e.getMessage());
		}
	}

	private static String getString(Cursor cursor, String column) {
		final int index = cursor.getColumnIndex(column);
		final String value = index < 0 ? null : cursor.getString(index);
		return value == null ? "" : value;
	}

	private static class DeviceContact {
		String displayName;
		String firstName;
		String lastName;
		String title;
		final List<String> numbers = new ArrayList<String>();
		final List<String> emails = new ArrayList<String>();
		Bitmap photo;
	}
}
