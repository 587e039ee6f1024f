package com.dalderel.letsapp.api;

import com.google.gson.annotations.SerializedName;

/**
 * The error body of the API
 */
public class LetsAppError {

    @SerializedName("error_messages_sentence")
    public String errorMessageSentence;
}
