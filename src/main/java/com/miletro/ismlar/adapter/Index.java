/*
 * Pairs a section's text with the list position of its first row. Both fields are marked for Gson
 * exposure and have no setters.
 */
package com.miletro.ismlar.adapter;

import com.google.gson.annotations.Expose;

/**
 * A section value and the list position of its first row.
 */
public class Index {

	@Expose
	private Integer position;
	@Expose
	private String value;

	public Index(Integer position, String value) {
		this.position = position;
		this.value = value;
	}

	public Integer getPosition() {
		return position;
	}

	public String getValue() {
		return value;
	}
}
