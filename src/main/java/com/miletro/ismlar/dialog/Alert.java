/*
 * Immutable description of a dialog: a kind id, an optional message and optional data. The short
 * constructors chain into the full one. A message alone means kind 201, and any part not given is
 * null.
 */
package com.miletro.ismlar.dialog;

/**
 * What AlertDialogFragment shows: 201 a message, 211 no network, 212 the report form prefilled
 * from data.
 */
public class Alert {

	private int id;
	private String message;
	private Object data;

	public Alert(String message) {
		this(201, message);
	}

	public Alert(int id) {
		this(id, null);
	}

	public Alert(int id, String message) {
		this(id, message, null);
	}

	public Alert(int id, String message, Object data) {
		this.id = id;
		this.message = message;
		this.data = data;
	}

	public int getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public Object getData() {
		return data;
	}
}
