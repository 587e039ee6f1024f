package com.dalderel.letsapp.data;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.dalderel.letsapp.util.Logr;
import com.dalderel.letsapp.util.PreferencesHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact {
	
	String name;
	ArrayList<String> phoneNumbersList;
	
	public static final String CONTACTS = "contacts";
	public static final String CONTACT = "contact";
	public static final String NAME = "name";
	public static final String PHONE_NUMBERS = "phone_numbers";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<String> getPhoneNumbers() {
		return phoneNumbersList;
	}

	public void setPhoneNumbers(ArrayList<String> phoneNumbers) {
		this.phoneNumbersList = phoneNumbers;
	}
	
	public void addPhoneNumber(String phoneNumber) {
		
		this.phoneNumbersList.add(phoneNumber);
	}
	
	public Contact() {
		phoneNumbersList = new ArrayList<String>();
	}

	/**
	 * Saves contacts in preferences.
	 * 
	 * @param context
	 *            Application context
	 * @param ContactsList
	 *            Contacts list which is to be saved.
	 */
	public static void saveContacts(Context context, ArrayList<Contact> ContactsList) {

		JSONArray contactsJArray = new JSONArray();
		for (Contact contact : ContactsList) {
			try {
				JSONObject jContact = new JSONObject();
				jContact.put(Contact.NAME, contact.getName());
				JSONArray jphoneNumbersList = new JSONArray();
				for (String phoneNumber : contact.getPhoneNumbers()) {
					jphoneNumbersList.put(phoneNumber);
				}
				jContact.put(Contact.PHONE_NUMBERS, jphoneNumbersList);
				contactsJArray.put(jContact);
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}

		PreferencesHelper.removePreference(context, CONTACTS);
		PreferencesHelper.setStringPreference(context, CONTACTS, contactsJArray.toString());

		Logr.v("CONTACTS STRING SAVED", contactsJArray.toString());

	}
	
	/**
	 * Check if any one of the phone numbers of a contact exists in another contact.
	 * 
	 * @param contact1
	 *            Source contact.
	 * @param contact2
	 *            Contact to compare against.
	 * @return true if a common phone number exists else false.
	 */
	public static boolean haveCommonPhoneNumber(Contact contact1, Contact contact2) {

		for (String phoneNumber : contact1.getPhoneNumbers()) {

			if (phoneFound(phoneNumber, contact2.getPhoneNumbers())) {

				return true;
			}
		}

		return false;
	}
	
	/**
	 * Check if both instances of Contact class are exactly identical.
	 * 
	 * @param contact1
	 *            Source contact.
	 * @param contact2
	 *            Contact to compare against.
	 * @return true if contacts are identical else false.
	 */
	public static boolean areIdentical(Contact contact1, Contact contact2) {

		if (!contact1.getName().equals(contact2.getName())) {

			return false;

		} else if (contact1.getPhoneNumbers().size() == contact2.getPhoneNumbers().size()) {

			for (int i = 0; i < contact1.getPhoneNumbers().size(); i++) {

				if (!contact1.getPhoneNumbers().get(i).equals(contact2.getPhoneNumbers().get(i))) {

					return false;
				}
			}

		} else {

			return false;
		}

		return true;
	}
	
	/**
	 * Given a Contact it searches array list for atleast one similar contact.
	 * Refer {@link Contact#haveCommonPhoneNumber(Contact, Contact)}.
	 * 
	 * @param contact1
	 *            Source contact.
	 * @param ContactsList
	 *            Contacts list in which searching is to be done.
	 * @return Contact if contact is found else null.
	 */
	public static Contact getContact(Contact contact1, ArrayList<Contact> ContactsList) {

		for (Contact contact2 : ContactsList) {

			if (haveCommonPhoneNumber(contact1, contact2)) {

				return contact2;
			}
		}

		return null;
	}
	
	/**
	 * Given a phone number it searches the whole array list for it.
	 * 
	 * @param phoneNumber
	 * @param phoneList
	 *            Array list in which searching is to be done.
	 * 
	 * @return true if phone number is found else false.
	 */
	public static boolean phoneFound(String phoneNumber, ArrayList<String> phoneList) {
		for (String phone : phoneList) {
			if (phoneNumber.equals(phone)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Clears the saved contacts.
	 * 
	 * @param context
	 */
	public static void clearedSavedContacts(Context context) {
		PreferencesHelper.removePreference(context, CONTACTS);
	}

	/**
	 * Get a list of saved contacts.
	 * 
	 * @param context
	 *            Application context
	 * @return Saved contacts ArrayList.
	 */
	public static ArrayList<Contact> getSavedContacts(Context context) {

		ArrayList<Contact> ContactsList = null;
		
		if (!PreferencesHelper.getDefaultSharedPreferences(context).contains(CONTACTS)) {
			return ContactsList;
		}
		
		try {
			
			ContactsList = new ArrayList<Contact>();
			
			JSONArray contactsListJSON = new JSONArray(PreferencesHelper.getStringPreference(context, CONTACTS, null));

			System.out.println(contactsListJSON.toString());

			for (int i = 0; i < contactsListJSON.length(); i++) {
				JSONObject jContact = contactsListJSON.getJSONObject(i);
				Contact contact = new Contact();
				contact.setName(jContact.getString(NAME));

				ArrayList<String> phoneNumbersList = new ArrayList<String>();
				JSONArray jPhoneNumbersList = jContact.getJSONArray(PHONE_NUMBERS);
				for (int j = 0; j < jPhoneNumbersList.length(); j++) {
					phoneNumbersList.add(jPhoneNumbersList.getString(j));
				}
				contact.setPhoneNumbers(phoneNumbersList);

				ContactsList.add(contact);

			}

		} catch (JSONException e) {
			e.printStackTrace();
			Crashlytics.logException(e);
			ContactsList = null;
		}

		return ContactsList;

	}
	

}
