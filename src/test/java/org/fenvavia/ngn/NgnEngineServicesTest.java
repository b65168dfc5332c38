package org.fenvavia.ngn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import fr.drasatra.engine.Engine;
import fr.drasatra.engine.EngineModule;

import org.fenvavia.ngn.model.NgnContact;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.impl.NgnContactService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The engine as the application builds it (djanah's EngineModule settings, Engine.MainGetInstance()). */
@RunWith(RobolectricTestRunner.class)
@Config(application = NgnApplication.class)
public class NgnEngineServicesTest {

    /** Stands in for the phone's address book: one contact, Ann Doe, with one number. */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.newRow().add(ContactsContract.Data.CONTACT_ID, 42L).add(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .add(StructuredName.DISPLAY_NAME, "Ann Doe").add(StructuredName.GIVEN_NAME, "Ann").add(StructuredName.FAMILY_NAME, "Doe");
            cursor.newRow().add(ContactsContract.Data.CONTACT_ID, 42L).add(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .add(Phone.NUMBER, "+33 1 23 45 67 89");
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void configureEngine() {
        new EngineModule.Builder()
                .setApplicationID("fr.drasatra.djanah")
                .setContactSortingMethod("lastname")
                .setDefaultRunMode("PROD")
                .setProvisioningAddressProd("accountapi.service.example/provisioning/")
                .init();
    }

    /** The engine is a process-wide singleton: each test starts, as a new process would, without one. */
    @After
    public void forgetEngine() {
        NgnEngine.sEngineInstance = null;
        NgnEngine.sEngineStop = false;
    }

    @Test
    public void configurationKeepsTypedValuesForTheNextEngine() {
        NgnEngine engine = Engine.MainGetInstance();
        INgnConfigurationService written = engine.getConfigurationService();
        written.putString("NETWORK_REALM.", "sip.example", true);
        written.putInt("NETWORK_PCSCF_PORT.", 5061, true);
        written.putLong("IVES_LOCATION_TS.", 1234567890123L, true);
        written.putFloat("IVES_TCHAT_FONT_SIZE.", 18.5f, true);
        written.putDouble("IVES_LOCATION_LATITUDE.", 48.8566, true);
        written.putBoolean("GENERAL_AUTOSTART.", true);
        assertTrue(written.commit());
        engine.stop();

        NgnEngine.sEngineInstance = null;
        NgnEngine next = Engine.MainGetInstance();
        assertNotSame(engine, next);
        INgnConfigurationService read = next.getConfigurationService();
        assertEquals("sip.example", read.getString("NETWORK_REALM.", null));
        assertEquals(5061, read.getInt("NETWORK_PCSCF_PORT.", 0));
        assertEquals(1234567890123L, read.getLong("IVES_LOCATION_TS.", 0));
        assertEquals(18.5f, read.getFloat("IVES_TCHAT_FONT_SIZE.", 0), 0);
        assertEquals(48.8566, read.getDouble("IVES_LOCATION_LATITUDE.", 0), 0);
        assertTrue(read.getBoolean("GENERAL_AUTOSTART.", false));
    }

    @Test
    public void contactsComeFromTheDeviceAndTheServiceAndAreFoundByNumber() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        // A service contact, as the contacts sync writes it into the application's provider.
        ContentValues bob = new ContentValues();
        bob.put("DJANAH_CONTACT_ID", 7);
        bob.put("DJANAH_CONTACT_NAME", "Smith,Bob");
        bob.put("DJANAH_CONTACT_SIP", "3001");
        bob.put("DJANAH_CONTACT_MAIN_PHONE", "0102030405");
        application.getContentResolver().insert(Uri.parse("content://fr.drasatra.djanahcontacts"), bob);

        NgnContactService contacts = Engine.MainGetInstance().getContactService();
        CountDownLatch loaded = new CountDownLatch(1);
        contacts.setOnEndLoadCallback((object, args) -> loaded.countDown());
        contacts.start();
        contacts.load();
        assertTrue(loaded.await(10, TimeUnit.SECONDS));

        NgnContact ann = contacts.getContactByPhoneNumber("01 23 45 67 89");
        assertEquals("Doe", ann.getLastName());
        assertEquals(NgnContact.TypeContact.NATIVE, ann.getTypeContact());
        NgnContact found = contacts.getContactByUri("sip:3001@sip.example");
        assertEquals("Bob", found.getFirstName());
        assertEquals(NgnContact.TypeContact.DJANAH, found.getTypeContact());
        assertEquals(7, found.getId());
    }
}
