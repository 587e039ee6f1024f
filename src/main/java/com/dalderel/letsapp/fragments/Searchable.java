/*
 * Declares a reset and a filter-setting operation for implementing classes.
 */
package com.dalderel.letsapp.fragments;

public interface Searchable {
    void reset();
    void setFilter(String workingFilter);
}
