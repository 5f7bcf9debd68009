// Test-side stand-in for the phone's contacts provider (authority com.android.contacts), which
// Robolectric does not have; AppHost registers it. It takes contacts inserted as RawContacts and
// Data rows (a name, then numbers) and answers the queries the app makes: Contacts (all or one),
// Phone rows by CONTACT_ID, PhoneLookup by number and a contact's photo (none).
package com.obrivex.waridmobileapp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;

import java.util.List;

/**
 * Keeps contacts in two tables of one SQLite database created in onCreate and closed in shutdown.
 * Phone rows carry their contact's id and name, copied in when each row is inserted, so no query
 * needs a join.
 */
public class PhoneContacts extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database is in memory, so contacts last only as long as this provider instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, raw_contact_id INTEGER,"
                + " display_name TEXT, mimetype TEXT, data1 TEXT, data2 INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues v) {
        // The first path segment chooses the target: raw_contacts creates a contact, and any other
        // URI is taken as a Data row.
        String table = uri.getPathSegments().get(0);
        // The contact row is inserted with no values, so display_name is given as the null-column
        // hack that SQLite needs for an empty insert. The name arrives later in a StructuredName
        // row.
        if (table.equals("raw_contacts")) {
            // one contact per raw contact, with the same id
            return ContentUris.withAppendedId(uri, db.insert("contacts", "display_name", new ContentValues()));
        }
        String id = v.getAsString(Data.RAW_CONTACT_ID);
        // A name row only sets the contact's name, stores no phones row and returns id 0. The name
        // must be inserted before the numbers, because each number copies the name when it is
        // inserted, and a number inserted earlier keeps a null name.
        if (StructuredName.CONTENT_ITEM_TYPE.equals(v.getAsString(Data.MIMETYPE))) {
            ContentValues name = new ContentValues();
            name.put("display_name", v.getAsString(StructuredName.DISPLAY_NAME));
            db.update("contacts", name, "_id=?", new String[] {id});
            return ContentUris.withAppendedId(uri, 0);
        }
        // Every other row is copied whole, with the raw contact id reused as the contact id.
        ContentValues p = new ContentValues(v);
        p.put(Phone.CONTACT_ID, id);
        p.put(Phone.DISPLAY_NAME, name(id));
        return ContentUris.withAppendedId(uri, db.insert("phones", null, p));
    }

    private String name(String id) {
        try (Cursor c = db.rawQuery("SELECT display_name FROM contacts WHERE _id=?", new String[] {id})) {
            // Gives null when no contact has that id.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // Routing by path: contacts uses the caller's selection and sort, contacts/<id> returns
        // that one row and ignores them, and data/phones queries the stored numbers with the
        // caller's selection.
        if (path.get(0).equals("contacts") && path.size() == 1) {
            return db.query("contacts", projection, selection, args, null, null, sortOrder);
        } else if (path.get(0).equals("contacts") && path.size() == 2) {
            return db.query("contacts", projection, "_id=?", new String[] {path.get(1)}, null, null, null);
        } else if (path.get(0).equals("data") && path.size() == 2 && path.get(1).equals("phones")) {
            return db.query("phones", projection, selection, args, null, null, sortOrder);
        } else if (path.get(0).equals("phone_lookup") && path.size() == 2) {
            // PhoneLookup: _id is the contact's id; numbers match as the phone compares them
            String[] cols = projection != null ? projection : new String[] {"_id", "display_name", "number"};
            MatrixCursor out = new MatrixCursor(cols);
            try (Cursor c = db.query("phones", new String[] {"contact_id", "display_name", "data1"}, null, null, null, null, null)) {
                while (c.moveToNext()) {
                    // Every stored number is scanned. A contact with two matching numbers gives
                    // two rows.
                    if (PhoneNumberUtils.compare(path.get(1), c.getString(2))) {
                        Object[] row = new Object[cols.length];
                        for (int i = 0; i < cols.length; i++) {
                            // Any column other than _id and display_name is filled from data1, so
                            // an unknown column name returns the number.
                            row[i] = c.getString(cols[i].equals("_id") ? 0 : cols[i].equals("display_name") ? 1 : 2);
                        }
                        out.addRow(row);
                    }
                }
            }
            return out;
        }
        // Callers receive null here rather than an empty cursor.
        return null;  // a contact's photo and anything else: none
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Updates change nothing and report zero rows.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Deletes remove nothing and report zero rows.
        return 0;
    }
}
