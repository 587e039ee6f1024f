/*
 * Builds {"added":[{"phone_number":...}],"removed":[...]} for a contact sync and keeps both arrays
 * exactly as passed in. With default Gson settings, a null array is left out.
 */
package com.dalderel.letsapp.data.gson;

public class SyncContactsRequestBody {

    public PhoneNumber[] added;
    public PhoneNumber[] removed;

    public SyncContactsRequestBody(PhoneNumber[] added, PhoneNumber[] removed) {
        this.added = added;
        this.removed = removed;
    }

    public static class PhoneNumber {

        public String phone_number;

        public PhoneNumber(String phone_number) {
            this.phone_number = phone_number;
        }
    }
}
