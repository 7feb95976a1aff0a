/*
 * Name model filled either by Gson from the fields marked @Expose or from a database cursor row.
 * The description and the two flags are not exposed, so JSON never carries them.
 */
package com.miletro.ismlar.model;

import android.database.Cursor;

import com.gartavan.dao.annotation.Id;
import com.google.gson.annotations.Expose;

/**
 * A name as the server sends it ({id, name, gender}) or as a row of the name table.
 */
public class Name {

    @Id
    @Expose
    private Long id;
    @Expose
    private String name;
    /**
     * 0 unknown, 1 male, 2 female, 3 both.
     */
    @Expose
    private int gender;
    private String description;
    /**
     * Never read from the cursor, so it starts false even when a description is stored; only its
     * setter changes it.
     */
    private boolean descriptionLoaded;
    private boolean favourite;

    public Name() {
    }

    /**
     * Reads the current row; a null gender or favourite flag reads as 0 or false.
     */
    public Name(Cursor c) {
        // Columns are looked up by name, so their order in the query does not matter.
        id = c.getLong(c.getColumnIndex("_id"));
        name = c.getString(c.getColumnIndex("name"));
        int genderIndex = c.getColumnIndex("gender");
        gender = c.isNull(genderIndex) ? 0 : c.getInt(genderIndex);
        description = c.getString(c.getColumnIndex("description"));
        int favouriteIndex = c.getColumnIndex("is_favourite");
        // Only a stored 1 marks a favourite; 0, null or any other value reads as not.
        favourite = !c.isNull(favouriteIndex) && c.getInt(favouriteIndex) == 1;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getGender() {
        return gender;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDescriptionLoaded() {
        return descriptionLoaded;
    }

    public void setDescriptionLoaded(boolean descriptionLoaded) {
        this.descriptionLoaded = descriptionLoaded;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }
}
