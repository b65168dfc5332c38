package org.fenvavia.imsdroid.Screens;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Stands in for the phone's address book (the contacts provider, com.android.contacts), which
 * Robolectric does not have: it answers queries of its data rows (names, numbers, e-mails), as
 * the phone's provider does, from the contacts a test adds.
 */
public class DeviceAddressBook extends ContentProvider {
    private final List<Object[]> mRows = new ArrayList<>();

    /** Installs an empty address book in the phone. */
    public static DeviceAddressBook install() {
        return Robolectric.setupContentProvider(DeviceAddressBook.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with its structured name and numbers. */
    public DeviceAddressBook add(long id, String givenName, String familyName, String... numbers) {
        mRows.add(new Object[] {id, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, givenName + " " + familyName, givenName, familyName});
        for (String number : numbers) {
            mRows.add(new Object[] {id, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number, null, null});
        }
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final String[] columns = {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2, ContactsContract.Data.DATA3};
        final MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : mRows) {
            final Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                for (int j = 0; j < columns.length; j++) {
                    if (columns[j].equals(projection[i])) {
                        values[i] = row[j];
                    }
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
