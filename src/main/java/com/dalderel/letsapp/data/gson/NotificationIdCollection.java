/*
 * Wraps an id array as the body {"ids":[...]}. The from method keeps the caller's array itself,
 * not a copy.
 */
package com.dalderel.letsapp.data.gson;

public class NotificationIdCollection {

    Integer[] ids;

    public static NotificationIdCollection from(Integer[] ids) {
        NotificationIdCollection idsCollection = new NotificationIdCollection();
        idsCollection.ids = ids;
        return idsCollection;
    }
}
