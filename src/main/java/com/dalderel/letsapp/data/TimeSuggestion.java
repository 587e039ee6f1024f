/*
 * A suggested date with its vote count, the individual votes and a context block.
 */
package com.dalderel.letsapp.data;

import java.util.Calendar;
import java.util.List;

public class TimeSuggestion {
    public String Id;
    public Calendar Date;
    public int VoteCount;
    public List<SuggestionVote> Votes;
    public ObjectContext Context;
}
