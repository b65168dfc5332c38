/*
 * Exercises the contacts content provider through the ContentResolver, as another component would
 * use it: rows are inserted with an explicit id, read back as the whole table or by row URI,
 * updated and deleted. Each step's count or returned URI is checked, and names() reduces a cursor
 * to its list of names so the table can be compared as a whole.
 */
package fr.drasatra.djanah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The app's table of the service's contacts, content://fr.drasatra.djanahcontacts. */
@RunWith(AppRunner.class)
public class DjanahContactProviderTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void queryInsertUpdateDeleteByRowAndWhole() {
        final ContentResolver resolver = app.app().getContentResolver();

        // The returned URI is the provider URI with the given id appended, 7 here. The second
        // row's empty SIP number shows that an empty string is accepted.
        final Uri durand = resolver.insert(DjanahContactProvider.CONTENT_URI, contact(7, "Durand,Bob", "33100002"));
        resolver.insert(DjanahContactProvider.CONTENT_URI, contact(9, "Leroy,Chloe", ""));
        assertEquals(Uri.parse("content://fr.drasatra.djanahcontacts/7"), durand);
        // The insert must notify observers of the new row's URI, which Robolectric's resolver
        // shadow records.
        assertTrue(shadowOf(resolver).getNotifiedUris().stream().anyMatch(n -> n.uri.equals(durand)));
        // Sorting by the name column puts Durand before Leroy.
        assertEquals(List.of("Durand,Bob", "Leroy,Chloe"), names(resolver.query(DjanahContactProvider.CONTENT_URI, null, null, null, DjanahContact.DJANAH_CONTACT_NOM)));
        assertEquals(List.of("Durand,Bob"), names(resolver.query(durand, null, null, null, null)));

        final ContentValues sip = new ContentValues();
        sip.put(DjanahContact.DJANAH_CONTACT_NUM_SIP, "33100009");
        assertEquals(1, resolver.update(durand, sip, null, null));
        // An update through the whole-table URI changes no row, while the row URI above changed
        // exactly one.
        assertEquals(0, resolver.update(DjanahContactProvider.CONTENT_URI, sip, null, null));
        try (Cursor c = resolver.query(durand, new String[] {DjanahContact.DJANAH_CONTACT_NUM_SIP}, null, null, null)) {
            c.moveToFirst();
            assertEquals("33100009", c.getString(0));
        }

        assertEquals(1, resolver.delete(durand, null, null));
        assertEquals(List.of("Leroy,Chloe"), names(resolver.query(DjanahContactProvider.CONTENT_URI, null, null, null, null)));
        // A delete through the whole-table URI with no selection removes the one remaining row,
        // Leroy, so the count is 1.
        assertEquals(1, resolver.delete(DjanahContactProvider.CONTENT_URI, null, null));
        assertEquals(List.of(), names(resolver.query(DjanahContactProvider.CONTENT_URI, null, null, null, null)));
    }

    private static ContentValues contact(int id, String name, String sip) {
        final ContentValues values = new ContentValues();
        values.put(DjanahContact.DJANAH_CONTACT_ID, id);
        values.put(DjanahContact.DJANAH_CONTACT_NOM, name);
        values.put(DjanahContact.DJANAH_CONTACT_NUM_SIP, sip);
        return values;
    }

    /**
     * Closes the cursor it is given once read; getColumnIndexOrThrow fails the test if the
     * projection lacks the name column.
     */
    private static List<String> names(Cursor cursor) {
        final List<String> names = new ArrayList<>();
        try (Cursor c = cursor) {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndexOrThrow(DjanahContact.DJANAH_CONTACT_NOM)));
            }
        }
        return names;
    }
}
