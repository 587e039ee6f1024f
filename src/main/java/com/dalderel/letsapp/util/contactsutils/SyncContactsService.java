/*
 * Runs on the IntentService's worker thread. It reads every phone number in the device's address
 * book, compares them with the numbers of the contacts stored at the last successful sync, and
 * posts only the difference as added and removed lists. The stored contacts are replaced only
 * after the server call returns, so a failed call keeps the old snapshot and the same difference
 * is sent next time. Nothing is sent when the address book can't be queried or nothing changed.
 */
package com.dalderel.letsapp.util.contactsutils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.dalderel.letsapp.api.Api;
import com.dalderel.letsapp.data.Contact;
import com.dalderel.letsapp.data.gson.SyncContactsRequestBody;
import com.dalderel.letsapp.data.gson.SyncContactsRequestBody.PhoneNumber;
import com.dalderel.letsapp.util.Logr;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import retrofit.RetrofitError;

/**
 * Sends the phone numbers added to and removed from the address book since the last sync, so that the
 * server can find the contacts who use the app
 */
public class SyncContactsService extends IntentService {

    public SyncContactsService() {
        super("SyncContactsService");
    }

    public static void startService(Context context) {
        context.startService(new Intent(context, SyncContactsService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ArrayList<Contact> contacts = readContacts();
        // Null means the provider query failed, which is not the same as an empty address book;
        // returning keeps the saved snapshot instead of reporting every saved number as removed.
        if (contacts == null) {
            return;
        }
        ArrayList<Contact> savedContacts = Contact.getSavedContacts(this);
        Set<String> numbers = phoneNumbers(contacts);
        // With no saved snapshot, as on the first sync, every current number counts as added and
        // none as removed.
        Set<String> savedNumbers = phoneNumbers(savedContacts != null ? savedContacts : new ArrayList<Contact>());

        List<PhoneNumber> added = new ArrayList<PhoneNumber>();
        for (String number : numbers) {
            if (!savedNumbers.contains(number)) {
                added.add(new PhoneNumber(number));
            }
        }
        List<PhoneNumber> removed = new ArrayList<PhoneNumber>();
        for (String number : savedNumbers) {
            if (!numbers.contains(number)) {
                removed.add(new PhoneNumber(number));
            }
        }
        if (added.isEmpty() && removed.isEmpty()) {
            return;
        }

        try {
            Api.with(this).postLogin().syncContacts(new SyncContactsRequestBody(
                    added.toArray(new PhoneNumber[added.size()]),
                    removed.toArray(new PhoneNumber[removed.size()]))).toBlockingObservable().single();
            // The call above blocks this thread until the server answers, so the snapshot is only
            // replaced after a successful sync; a RetrofitError skips this line.
            Contact.saveContacts(this, contacts);
        } catch (RetrofitError e) {
            Logr.e("SyncContactsService", "Syncing contacts failed", e);
        }
    }

    /**
     * @return the address book's contacts with their phone numbers, or null if it can't be read
     */
    private ArrayList<Contact> readContacts() {
        Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.CONTACT_ID);
        if (cursor == null) {
            return null;
        }
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        Contact contact = null;
        long contactId = -1;
        while (cursor.moveToNext()) {
            // Rows are sorted by CONTACT_ID, so one contact's numbers are adjacent and a new
            // Contact starts whenever the id changes: ids 1, 1, 2 give two contacts, the first
            // with two numbers.
            if (contact == null || cursor.getLong(0) != contactId) {
                contactId = cursor.getLong(0);
                contact = new Contact();
                contact.setName(cursor.getString(1));
                contacts.add(contact);
            }
            contact.addPhoneNumber(cursor.getString(2));
        }
        cursor.close();
        return contacts;
    }

    private static Set<String> phoneNumbers(List<Contact> contacts) {
        // The set drops numbers shared by several contacts and keeps first-seen order, which
        // becomes the order of the added and removed lists.
        Set<String> numbers = new LinkedHashSet<String>();
        for (Contact contact : contacts) {
            numbers.addAll(contact.getPhoneNumbers());
        }
        return numbers;
    }
}
