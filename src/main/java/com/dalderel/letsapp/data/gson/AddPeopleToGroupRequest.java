/*
 * Builds the body {"group":{"members_attributes":{"0":u0,"1":u1,...}}} from a user list. An empty
 * list gives an empty map.
 */
package com.dalderel.letsapp.data.gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddPeopleToGroupRequest {

    NewMembersWrapper group = new NewMembersWrapper();

    public AddPeopleToGroupRequest(List<User> users) {
        group.members_attributes = new HashMap<>();
        int index = 0;
        for (User user : users) {
            // The string keys carry each user's position, because HashMap does not keep insertion
            // order.
            group.members_attributes.put(String.valueOf(index++), user);
        }
    }

    class NewMembersWrapper {
        Map<String, User> members_attributes;
    }
}
