/*
 * Exposes one SQLite contact table through a ContentProvider at CONTENT_URI, with an optional
 * numeric row id as the last path segment. Query, update and delete parse that id with getId: a
 * non-negative id targets one row by DJANAH_CONTACT_ID, otherwise the caller's selection applies.
 * The nested helper creates the table on first open and recreates it empty on a version change.
 * Exceptions are logged and surface as a null URI or a count of 0.
 */
package fr.drasatra.djanah;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

public class DjanahContactProvider extends ContentProvider {

    private static String TAG = DjanahContactProvider.class.getName();

    public static final String CONTENT_PROVIDER_DB_NAME = "djanahcontactprovider.db";
    public static final int CONTENT_PROVIDER_DB_VERSION = 1;
    public static final String CONTENT_PROVIDER_TABLE_NAME = "djanahcontact";
    public static final Uri CONTENT_URI = Uri.parse("content://fr.drasatra.djanahcontacts");
    /**
     * Returned by getType for every URI, whether or not it carries a row id.
     */
    public static final String CONTENT_PROVIDER_MIME = "vnd.android.cursor.item/vnd.ives.djanah.content.provider.djanahcontact";

    /**
     * Set in onCreate; the database itself is opened by the helper on the first read or write
     * call.
     */
    private DatabaseHelper dbHelper = null;

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return CONTENT_PROVIDER_MIME;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, CONTENT_PROVIDER_DB_NAME, null, CONTENT_PROVIDER_DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // As an INTEGER PRIMARY KEY, DJANAH_CONTACT_ID aliases the SQLite rowid, so the id
            // returned by insert is the key used in later row URIs.
            String sql = "CREATE TABLE " + CONTENT_PROVIDER_TABLE_NAME + " ("
                    + DjanahContact.DJANAH_CONTACT_ID + " INTEGER PRIMARY KEY,"
                    + DjanahContact.DJANAH_CONTACT_NOM + " VARCHAR(50),"
                    + DjanahContact.DJANAH_CONTACT_NUM_TEL_FIXE + " VARCHAR(20),"
                    + DjanahContact.DJANAH_CONTACT_NUM_TEL_MOBILE + " VARCHAR(20),"
                    + DjanahContact.DJANAH_CONTACT_NUM_SIP + " VARCHAR(30),"
                    + DjanahContact.DJANAH_CONTACT_EMAIL + " VARCHAR(80),"
                    + DjanahContact.DJANAH_CONTACT_ETAT + " VARCHAR(20),"
                    + DjanahContact.DJANAH_CONTACT_ADRESSE + " VARCHAR(255),"
                    + DjanahContact.DJANAH_CONTACT_NOTES + " VARCHAR(255)"
                    + ");";

            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table with all its rows before recreating the current
            // schema.
            db.execSQL("DROP TABLE IF EXISTS " + CONTENT_PROVIDER_TABLE_NAME);

            onCreate(db);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        long id = getId(uri);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Without an id the caller's projection, selection and sort order apply; with one, only
        // the projection is kept and the row is matched by key.
        if(id<0)
            return db.query(CONTENT_PROVIDER_TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
        else
            return db.query(CONTENT_PROVIDER_TABLE_NAME, projection, DjanahContact.DJANAH_CONTACT_ID + "=" + id, null, null, null, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Uri _uri = null;
        try{
            // insertOrThrow reports failure by throwing, which the catch below logs, leaving _uri
            // null for the caller.
            long rowID = db.insertOrThrow(CONTENT_PROVIDER_TABLE_NAME, null, values);
            if(rowID!=-1){
                _uri = ContentUris.withAppendedId(uri, rowID);
                getContext().getContentResolver().notifyChange(_uri, null);
            }
            else {
                Log.e(TAG, String.format("%s : Failed to insert [%s]", values, uri));
            }
        }
        catch (Exception ex){
            Log.e(TAG, "Exception: " + ex);
        }
        return _uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        long id = getId(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        // Updates need a row id; a URI without one returns 0 and the selection is not used.
        if(id>=0){
            try{
                getContext().getContentResolver().notifyChange(uri, null);
                count = db.update(CONTENT_PROVIDER_TABLE_NAME, values, DjanahContact.DJANAH_CONTACT_ID + "=" + id, null);
            }
            catch(Exception ex){
                Log.e(TAG, "Exception: " + ex);
            }
        }

        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = getId(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try{
            // With no id the caller's selection decides which rows go; a null selection removes
            // every row.
            if(id<0){
                getContext().getContentResolver().notifyChange(uri, null);
                return db.delete(CONTENT_PROVIDER_TABLE_NAME, selection, selectionArgs);
            }
            else{
                getContext().getContentResolver().notifyChange(uri, null);
                return db.delete(CONTENT_PROVIDER_TABLE_NAME, DjanahContact.DJANAH_CONTACT_ID + "=" + id, selectionArgs);
            }
        }
        catch(Exception ex){
            Log.e(TAG, "Exception: " + ex);
        }
        return 0;
    }

    /**
     * Parses the last path segment as a long: .../djanahcontacts/12 gives 12, the bare CONTENT_URI
     * with no segment gives -1, and a non-numeric segment is logged and also gives -1.
     */
    private long getId(Uri uri){
        long id = -1;

        String lastPathSegment = uri.getLastPathSegment();
        if(lastPathSegment != null){
            try{
                id = Long.parseLong(lastPathSegment);
            }
            catch(NumberFormatException ex){
                Log.e(TAG, "Number Format Exception : " + ex);
            }
        }

        return id;
    }
}
