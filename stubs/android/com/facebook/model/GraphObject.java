// Stand-in for the Facebook SDK 3 Graph object: the JSON that a Graph request of the stand-in answers.
package com.facebook.model;

import org.json.JSONObject;

public final class GraphObject {
    private final JSONObject mJson;

    public GraphObject(JSONObject json) {
        mJson = json;
    }

    public JSONObject getInnerJSONObject() {
        return mJson;
    }
}
