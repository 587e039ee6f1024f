/*
 * A named group of users with a member count.
 */
package com.dalderel.letsapp.data;

import com.dalderel.letsapp.data.gson.User;

import java.util.ArrayList;
import java.util.List;

public class PeopleGroup {
    public String id;
    public List<User> members;
    public String name;
    public String originalName;
    public Integer members_count;

    public boolean loaded = false;

    public List<User> getPeople() {
        return members;
    }

    /**
     * Replaces null with an empty list, so members is non-null after this call; before any call,
     * getPeople may return null.
     */
    public void setPeople(List<User> people) {
        if (people == null) {
            this.members = new ArrayList<>();
        } else {
            this.members = people;
        }
    }


}
