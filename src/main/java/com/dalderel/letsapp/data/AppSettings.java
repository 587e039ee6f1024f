/*
 * Holds app-wide settings: the event categories and the RSVP statuses split into going and not
 * going lists.
 */
package com.dalderel.letsapp.data;

import java.util.List;

public class AppSettings {
	public class RsvpStatuses {
		public List<Status> going;
		public List<Status> not_going;
	}

	public class Status {
		public String id;
		public String name;
	}

	public List<EventCategory> event_categories;

	public RsvpStatuses rsvp_statuses;
}
