package com.dalderel.letsapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The device's address book for tests: contacts with a phone number or an e-mail, answered for the three tables the app
 * reads (contacts, phones, e-mails) with the columns, selection and order it asks for.
 */
public class DeviceContacts extends ContentProvider {
    private SQLiteDatabase mDb;

    /** Registers an empty address book as the device's contacts provider. */
    public static DeviceContacts register() {
        return Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with a phone number (kind "phone") or an e-mail address (kind "email"). */
    public DeviceContacts add(long contactId, String name, String kind, String value) {
        mDb.execSQL("INSERT INTO data (contact_id, display_name, kind, data1, data2) VALUES (?, ?, ?, ?, 1)",
                new Object[]{contactId, name, kind, value});
        return this;
    }

    public DeviceContacts remove(long contactId) {
        mDb.execSQL("DELETE FROM data WHERE contact_id = ?", new Object[]{contactId});
        return this;
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, kind TEXT, data1 TEXT, data2 INTEGER)");
        mDb.execSQL("CREATE VIEW phones AS SELECT * FROM data WHERE kind = 'phone'");
        mDb.execSQL("CREATE VIEW emails AS SELECT * FROM data WHERE kind = 'email'");
        mDb.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, display_name, MAX(kind = 'phone') AS has_phone_number"
                + " FROM data GROUP BY contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String table = uri.equals(ContactsContract.Contacts.CONTENT_URI) ? "contacts"
                : uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) ? "phones"
                : uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI) ? "emails" : null;
        return table == null ? null : mDb.query(table, projection, selection, args, null, null, order);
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
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
