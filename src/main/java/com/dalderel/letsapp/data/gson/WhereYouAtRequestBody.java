/*
 * Builds a body whose friend_ids holds the one given id. group_ids stays null, so default Gson
 * settings omit it.
 */
package com.dalderel.letsapp.data.gson;

import java.util.LinkedList;
import java.util.List;

public class WhereYouAtRequestBody {

    public List<Integer> group_ids;
    public List<Integer> friend_ids;

    public WhereYouAtRequestBody(Integer id) {
        friend_ids = new LinkedList<>();
        friend_ids.add(id);
    }
}
