/*
 * Holds one contact: its names, a photo, the numbers kept by position, and the non-empty numbers
 * and emails wrapped as NgnPhoneNumber and NgnEmail. The public constructor normalizes the input.
 * The Parcel constructor feeds it the fields in the order writeToParcel writes them, so a contact
 * rebuilt from a parcel goes through the same normalization.
 */
package org.fenvavia.ngn.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact of the device's address book (NATIVE) or of the service (DJANAH). Numbers keep their
 * place: for a service contact the first is its SIP number, the second its main phone and the third
 * its mobile, any of them possibly empty.
 */
public class NgnContact implements Parcelable {
	public enum TypeContact {
		NATIVE,
		DJANAH,
		DJANAH_PROFIL
	}

	private final int mId;
	private final TypeContact mTypeContact;
	private final Uri mUri;
	private final String mTitle;
	private final String mFirstName;
	private final String mLastName;
	private final String mDisplayName;
	private final List<String> mNumbers;
	private final List<NgnPhoneNumber> mPhoneNumbers;
	private final List<NgnEmail> mEmails;
	private final Bitmap mPhoto;

	/**
	 * Null names and title are taken as empty.
	 */
	public NgnContact(int id, TypeContact typeContact, Uri uri, String title, String firstName, String lastName, String displayName,
			List<String> numbers, List<String> emails, Bitmap photo) {
		mId = id;
		mTypeContact = typeContact;
		mUri = uri;
		mTitle = title == null ? "" : title;
		mFirstName = firstName == null ? "" : firstName;
		mLastName = lastName == null ? "" : lastName;
		mDisplayName = displayName == null ? "" : displayName;
		mNumbers = new ArrayList<String>();
		mPhoneNumbers = new ArrayList<NgnPhoneNumber>();
		// numbers and emails must not be null, since both are iterated. A null number is stored as
		// an empty string so later numbers keep their index. For example, ["123", null, "456"]
		// gives numbers ["123", "", "456"] and two phone numbers, and getSecondNumber() returns
		// "".
		for (String number : numbers) {
			mNumbers.add(number == null ? "" : number);
			if (number != null && number.length() > 0) {
				mPhoneNumbers.add(new NgnPhoneNumber(number));
			}
		}
		mEmails = new ArrayList<NgnEmail>();
		// Null and empty emails are dropped, so getEmails() and the parcel hold only non-empty
		// addresses.
		for (String email : emails) {
			if (email != null && email.length() > 0) {
				mEmails.add(new NgnEmail(email));
			}
		}
		mPhoto = photo;
	}

	private NgnContact(Parcel in) {
		// Reads the fields in exactly the order writeToParcel writes them; changing one order
		// without the other mismatches every later field.
		this(in.readInt(), (TypeContact) in.readSerializable(), (Uri) in.readParcelable(Uri.class.getClassLoader()), in.readString(),
				in.readString(), in.readString(), in.readString(), in.createStringArrayList(), in.createStringArrayList(),
				(Bitmap) in.readParcelable(Bitmap.class.getClassLoader()));
	}

	public static final Parcelable.Creator<NgnContact> CREATOR = new Parcelable.Creator<NgnContact>() {
		public NgnContact createFromParcel(Parcel in) {
			return new NgnContact(in);
		}

		public NgnContact[] newArray(int size) {
			return new NgnContact[size];
		}
	};

	public int getId() {
		return mId;
	}

	public TypeContact getTypeContact() {
		return mTypeContact;
	}

	/**
	 * The address book entry of a NATIVE contact, null for the others.
	 */
	public Uri getURI() {
		return mUri;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	/**
	 * The non-empty numbers, in their order.
	 */
	public List<NgnPhoneNumber> getPhoneNumbers() {
		return mPhoneNumbers;
	}

	public List<NgnEmail> getEmails() {
		return mEmails;
	}

	public Bitmap getPhoto() {
		return mPhoto;
	}

	private String getNumber(int index) {
		// An index past the end gives an empty string, so a contact with a single number returns
		// "" from getSecondNumber() and getThirdNumber().
		return index < mNumbers.size() ? mNumbers.get(index) : "";
	}

	public String getPrimaryNumber() {
		return getNumber(0);
	}

	public String getSecondNumber() {
		return getNumber(1);
	}

	public String getThirdNumber() {
		return getNumber(2);
	}

	@Override
	public int describeContents() {
		// Zero: the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Emails are written as their values and wrapped again by the constructor on reading.
		// Numbers go out as stored, empty strings included, so their positions survive.
		final List<String> emails = new ArrayList<String>();
		for (NgnEmail email : mEmails) {
			emails.add(email.getValue());
		}
		dest.writeInt(mId);
		dest.writeSerializable(mTypeContact);
		dest.writeParcelable(mUri, flags);
		dest.writeString(mTitle);
		dest.writeString(mFirstName);
		dest.writeString(mLastName);
		dest.writeString(mDisplayName);
		dest.writeStringList(mNumbers);
		dest.writeStringList(emails);
		dest.writeParcelable(mPhoto, flags);
	}
}
