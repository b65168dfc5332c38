/*
 * Column names for the contact table kept by DjanahContactProvider; the class only holds constants
 * and cannot be instantiated.
 */
package fr.drasatra.djanah;

import android.provider.BaseColumns;

public class DjanahContact implements BaseColumns{

    private DjanahContact() {
    }

    /**
     * Key column, declared INTEGER PRIMARY KEY by the provider; queries, updates and deletes by
     * URI match on it rather than on the inherited _ID.
     */
    public static final String DJANAH_CONTACT_ID = "DJANAH_CONTACT_ID";
    public static final String DJANAH_CONTACT_NOM = "DJANAH_CONTACT_NAME";
    public static final String DJANAH_CONTACT_NUM_TEL_FIXE = "DJANAH_CONTACT_MAIN_PHONE";
    public static final String DJANAH_CONTACT_NUM_TEL_MOBILE = "DJANAH_CONTACT_MOBILE_PHONE";
    public static final String DJANAH_CONTACT_NUM_SIP = "DJANAH_CONTACT_SIP";
    public static final String DJANAH_CONTACT_EMAIL = "DJANAH_CONTACT_EMAIL";
    public static final String DJANAH_CONTACT_ETAT = "DJANAH_CONTACT_STATUS";
    public static final String DJANAH_CONTACT_ADRESSE = "DJANAH_CONTACT_ADDRESS";
    public static final String DJANAH_CONTACT_NOTES = "DJANAH_CONTACT_NOTES";
}
