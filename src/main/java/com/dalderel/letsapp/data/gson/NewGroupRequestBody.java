/*
 * Builds the body {"group":{"name":...}} from a single group name.
 */
package com.dalderel.letsapp.data.gson;

public class NewGroupRequestBody {

    public Group group = new Group();

    public NewGroupRequestBody(String name) {
        group.name = name;
    }

    public class Group {
        public String name;
    }
}
