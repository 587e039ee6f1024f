// Stand-in for the Facebook SDK 3 exception: how a dialog of the sign-in stand-in reports that it did not complete.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
