/*
 * Builds {"user":{"phone_number_verification_code":...}}. The nested User here is its own type,
 * not the gson model User.
 */
package com.dalderel.letsapp.data.gson;

public class VerifyPhoneNumberRequestBody {

    public User user = new User();

    public VerifyPhoneNumberRequestBody(String code) {
        this.user.phone_number_verification_code = code;
    }

    public class User {
        public String phone_number_verification_code;
    }
}
