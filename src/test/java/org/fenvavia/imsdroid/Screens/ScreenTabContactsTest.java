/*
 * Runs the contacts tab of a signed-in app against a phone address book with one entry and an
 * account with server contacts. openTab installs the device contact, grants read permission, opens
 * the tab and waits for six rows. shown reads header letters and names through the adapter, while
 * row lays the list out at a phone size to find the visible child for a name. Tests cover the
 * merged list, search, detail screens, server-side add, edit and delete, and the sync that copies
 * server contacts into DjanahContactProvider's table. The ServiceStandIn account is read and
 * changed while holding its monitor.
 */
package org.fenvavia.imsdroid.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasatra.djanah.AppRule;
import fr.drasatra.djanah.AppRunner;
import fr.drasatra.djanah.DjanahContactProvider;
import fr.drasatra.djanah.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fenvavia.tinyWRAP.FarEnd;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ServiceStandIn;

/**
 * The contacts tab of a signed-in app (alice, whose service contacts are Durand Bob and Leroy
 * Chloe), with one contact in the phone's address book (Bernard Marc).
 */
@RunWith(AppRunner.class)
public class ScreenTabContactsTest {
    @Rule
    public final AppRule app = new AppRule();

    /**
     * Set by openTab; the helpers that read and set fields look them up in it.
     */
    private ScreenTabContacts tab;

    @Test
    public void listMergesDeviceAndServiceContactsSortedByLastNameUnderLetters() {
        final ListView list = openTab();

        // Three letter headers and three contacts: the device contact under B, and the service
        // contacts under D and L, ordered by last name.
        assertEquals(Arrays.asList("B", "Bernard Marc", "D", "Durand Bob", "L", "Leroy Chloe"), shown(list));
        final View durand = row(list, "Durand Bob");
        assertEquals("33100002", text(durand, R.id.screen_tab_contacts_item_textView_phonenumber1));
        // A service contact shows its number and the specific avatar, while the device contact
        // shows the plain avatar.
        assertEquals(View.VISIBLE, durand.findViewById(R.id.screen_tab_contacts_item_imageView_specific_avatar).getVisibility());
        assertEquals(View.VISIBLE, row(list, "Bernard Marc").findViewById(R.id.screen_tab_contacts_item_imageView_avatar).getVisibility());
    }

    @Test
    public void searchFindsContactsByNameAndByNumberPrefix() {
        openTab();
        tab.findViewById(R.id.screen_tab_contacts_v3_loupe).performClick();
        // The search field only exists after the tap, so it is awaited.
        final EditText field = app.await(() -> (EditText) tab.findViewById(R.id.screen_tab_contacts_searchField));
        final ListView results = tab.findViewById(R.id.screen_tab_contacts_search_listView);

        field.setText("ler");
        // Lowercase "ler" still finds the contact whose last name starts "Ler".
        app.await(() -> shown(results).equals(Arrays.asList("Leroy Chloe")));
        // Clearing the field between queries makes the number search start from empty.
        field.setText("");
        field.setText("0140");
        // "0140" is the start of the contact's second number, 0140000002, not of the number shown
        // in the list.
        app.await(() -> shown(results).equals(Arrays.asList("Durand Bob")));
    }

    @Test
    public void detailShowsTheContactAndItsNumbersCallOnTap() {
        final ListView list = openTab();

        click(list, row(list, "Durand Bob"));
        app.await(() -> "Durand Bob".equals(text(tab, R.id.fragment_contact_detail_title)));
        assertEquals("Bob", text(tab, R.id.fragment_contact_detail_firstname));
        assertEquals("bob@mail.example", text(tab, R.id.fragment_contact_detail_email));
        assertEquals("0140000002", text(tab, R.id.fragment_contact_detail_phonenumber2));
        // The first number field is shown disabled in the detail.
        assertFalse(tab.findViewById(R.id.fragment_contact_detail_phonenumber1).isEnabled());

        // a device contact is edited in the phone's own contacts editor
        pressBack();
        final ListView back = app.await(() -> (ListView) tab.findViewById(R.id.screen_tab_contacts_listView));
        click(back, row(back, "Bernard Marc"));
        app.await(() -> "Bernard Marc".equals(text(tab, R.id.fragment_contact_detail_title)));
        tab.findViewById(R.id.fragment_contact_detail_edit_button).performClick();
        app.idle();
        final Intent edit = app.outside.get(app.outside.size() - 1);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The editor intent isn't started but recorded in app.outside. Its data is the contacts
        // URI of id 1, the id the address book entry was given in openTab.
        assertEquals(Uri.parse("content://com.android.contacts/contacts/1"), edit.getData());

        pressBack();
        final ListView again = app.await(() -> (ListView) tab.findViewById(R.id.screen_tab_contacts_listView));
        // Tapping the number area of a row calls that number directly, without opening the detail.
        row(again, "Leroy Chloe").findViewById(R.id.screen_tab_contacts_phonenumber1_container).performClick();
        app.awaitScreen(ScreenAV.class);
        app.await(() -> FarEnd.getCallUri() != null && FarEnd.getCallUri().contains("0611223344"));
    }

    @Test
    public void addEditDeleteServerContactAfterFieldChecks() {
        final ServiceStandIn.Account alice = ServiceStandIn.start().account("alice");
        try {
            // The finally block below removes the added contact whatever happens, so a failure
            // part way leaves no entry for other tests.
            openTab();

            // add: the last name is required
            tab.findViewById(R.id.screen_tab_contacts_v3_add).performClick();
            app.await(() -> tab.getString(R.string.Add_contact).equals(text(tab, R.id.fragment_contact_detail_title)));
            setText(R.id.fragment_contact_detail_firstname, "Zoe");
            setText(R.id.fragment_contact_detail_phonenumber1, "0655443322");
            tab.findViewById(R.id.fragment_contact_detail_save_button).performClick();
            // Saving without a last name sets the mandatory-field error on that field.
            assertEquals(tab.getString(R.string.Mandatory_field), ((EditText) tab.findViewById(R.id.fragment_contact_detail_lastname)).getError());
            setText(R.id.fragment_contact_detail_lastname, "Martin");
            tab.findViewById(R.id.fragment_contact_detail_save_button).performClick();
            app.await(() -> serverContact(alice, "Martin,Zoe") != null);
            // On the server the name is stored as "Last,First" and the first number under "sip".
            assertEquals("0655443322", serverContact(alice, "Martin,Zoe").get("sip"));
            app.await(() -> tab.getString(R.string.Contact_successfully_added).equals(ShadowToast.getTextOfLatestToast()));
            final ListView list = app.await(() -> (ListView) tab.findViewById(R.id.screen_tab_contacts_listView));
            app.await(() -> shown(list).contains("Martin Zoe"));

            // edit
            click(list, row(list, "Martin Zoe"));
            app.await(() -> "Martin Zoe".equals(text(tab, R.id.fragment_contact_detail_title)));
            tab.findViewById(R.id.fragment_contact_detail_edit_button).performClick();
            setText(R.id.fragment_contact_detail_phonenumber3, "0677889900");
            tab.findViewById(R.id.fragment_contact_detail_save_button).performClick();
            // The third number field is saved as the server's mobile_number.
            app.await(() -> "0677889900".equals(serverContact(alice, "Martin,Zoe").get("mobile_number")));
            app.await(() -> tab.getString(R.string.Contact_successfully_modified).equals(ShadowToast.getTextOfLatestToast()));

            // delete, once confirmed
            final ListView after = app.await(() -> (ListView) tab.findViewById(R.id.screen_tab_contacts_listView));
            // The list is rebuilt after the edit, so it and the row are awaited afresh before the
            // tap.
            app.await(() -> row(after, "Martin Zoe") != null);
            click(after, row(after, "Martin Zoe"));
            app.await(() -> "Martin Zoe".equals(text(tab, R.id.fragment_contact_detail_title)));
            tab.findViewById(R.id.fragment_contact_detail_edit_button).performClick();
            tab.findViewById(R.id.fragment_contact_detail_delete_button).performClick();
            final AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // Only the confirmation's positive button deletes the contact.
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            app.await(() -> serverContact(alice, "Martin,Zoe") == null);
            final ListView last = app.await(() -> (ListView) tab.findViewById(R.id.screen_tab_contacts_listView));
            app.await(() -> !shown(last).contains("Martin Zoe"));
        } finally {
            synchronized (alice) {
                // Removes every contact with that name, whether the test got that far or not.
                alice.contacts.values().removeIf(contact -> "Martin,Zoe".equals(contact.get("name")));
            }
        }
    }

    @Test
    public void syncRebuildsTheContactTableWhenTheServerVersionMoves() {
        final ListView list = openTab();
        // Before any change, the table already holds the server contact's mobile number, keyed by
        // "Last,First".
        assertEquals("0611223344", providerRow("Leroy,Chloe").get("DJANAH_CONTACT_MOBILE_PHONE"));

        // another device of the user adds a contact: the open tab (polling fast) shows it
        serverAddsAndRemoves("Petit,Hugo", () -> {
            app.await(() -> shown(list).contains("Petit Hugo"));
            assertEquals("0699000000", providerRow("Petit,Hugo").get("DJANAH_CONTACT_MOBILE_PHONE"));
        });
        // Once the contact is removed and the version raised, the list and the table both lose it.
        app.await(() -> !shown(list).contains("Petit Hugo"));
        assertNull(providerRow("Petit,Hugo"));
    }

    @Test
    public void syncRenewsAnExpiredSessionAndGoesOn() {
        final ListView list = openTab();
        // With the session expired, the sync's next request is refused. The contact still
        // appearing shows that the sync renewed the session and carried on.
        ServiceStandIn.start().expireHashTemp("alice");

        serverAddsAndRemoves("Petit,Hugo", () -> app.await(() -> shown(list).contains("Petit Hugo")));
    }

    /** The server gets a contact with this name, runs the check, then the contact goes again. */
    private static void serverAddsAndRemoves(String name, Runnable check) {
        final ServiceStandIn.Account alice = ServiceStandIn.start().account("alice");
        // The number goes in the fourth field, which the provider test reads back as the mobile
        // phone. The id is kept for removal.
        final int id = alice.addContact(name, "", "", "0699000000", "");
        try {
            check.run();
        } finally {
            synchronized (alice) {
                alice.contacts.remove(id);
                // The version is raised along with the removal, since the sync rebuilds the table
                // when the server version moves.
                alice.contactsVersion++;
            }
        }
    }

    /** Signs alice in, opens the contacts tab and waits until its list shows every contact. */
    private ListView openTab() {
        // The device contact gets id 1, which the edit intent's URI is later checked against.
        DeviceAddressBook.install().add(1, "Marc", "Bernard", "0612345678");
        shadowOf(app.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ((Activity) app.signIn("alice", "Alice2024pw")).findViewById(R.id.contacts_icon_container).performClick();
        tab = app.awaitScreen(ScreenTabContacts.class);
        final ListView list = tab.findViewById(R.id.screen_tab_contacts_listView);
        // Six rows means three contacts and their three letter headers.
        app.await(() -> shown(list).size() == 6);
        return list;
    }

    /** The texts of the rows: the letter of a header, the name of a contact. */
    private List<String> shown(ListView list) {
        final List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built from the adapter rather than taken from the screen, so rows
            // scrolled off still count.
            final View view = list.getAdapter().getView(i, null, list);
            final TextView name = view.findViewById(R.id.screen_tab_contacts_item_textView_displayname);
            final TextView header = view.findViewById(R.id.view_list_header_title);
            // Rows with neither a name nor a header title are skipped.
            if (name != null || header != null) {
                texts.add((name != null ? name : header).getText().toString());
            }
        }
        return texts;
    }

    /** The row of the list on screen that shows this name, or null (the list laid out as on a phone). */
    private View row(ListView list, String name) {
        // Measuring and laying out at 720 by 2400 pixels makes the list create child views. Only
        // rows that fit on that screen can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2400);
        for (int i = 0; i < list.getChildCount(); i++) {
            final TextView text = list.getChildAt(i).findViewById(R.id.screen_tab_contacts_item_textView_displayname);
            if (text != null && name.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private void click(ListView list, View row) {
        // The position comes from the list for the given row view, so the row must still be
        // attached.
        final int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        app.idle();
    }

    /** The phone's back key, as Main's window gets it. */
    private void pressBack() {
        // A full press is sent, down then up, so the activity's back handling gets the release it
        // acts on.
        app.main().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.main().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        app.idle();
    }

    private void setText(int id, String text) {
        ((EditText) tab.findViewById(id)).setText(text);
    }

    private static String text(Object parent, int id) {
        // Accepts an activity or a view. A missing view gives null rather than failing, which lets
        // awaits poll before a screen appears.
        final View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private static Map<String, String> serverContact(ServiceStandIn.Account account, String name) {
        // The ServiceStandIn account is read under its monitor, the same lock held when tests
        // change it.
        synchronized (account) {
            for (Map<String, String> contact : account.contacts.values()) {
                if (name.equals(contact.get("name"))) {
                    return contact;
                }
            }
        }
        return null;
    }

    /** The row of the app's contact table with this name ("Last,First"), or null. */
    private Map<String, String> providerRow(String name) {
        // Queries the app's content provider with the name as a selection argument; only the first
        // matching row is read.
        try (Cursor c = app.app().getContentResolver().query(DjanahContactProvider.CONTENT_URI, null, "DJANAH_CONTACT_NAME=?",
                new String[] {name}, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            final Map<String, String> row = new HashMap<>();
            // Every column is read as a string, so numbers come back as text.
            for (int i = 0; i < c.getColumnCount(); i++) {
                row.put(c.getColumnName(i), c.getString(i));
            }
            return row;
        }
    }
}
