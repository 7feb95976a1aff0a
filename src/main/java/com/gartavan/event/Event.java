/*
 * Carries a single int id from a dialog to its host; nothing else is stored.
 */
package com.gartavan.event;

/**
 * An event passed from a dialog to its host activity; the id says what happened.
 */
public class Event {

	private int id;

	public Event(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
