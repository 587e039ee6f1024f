/*
 * A suggested place with its vote count and an "@context" block.
 */
package com.dalderel.letsapp.data;

import com.google.gson.annotations.SerializedName;

public class PlaceSuggestion {
    public String id;
    public int votes_count;
    public Place location;

    @SerializedName("@context")
    public ObjectContext context;
}
