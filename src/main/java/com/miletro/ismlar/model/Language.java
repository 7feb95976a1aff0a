/*
 * Holds one language as Gson reads it from JSON: its id, title, code, count of names and a map of
 * translations. No setter or constructor assigns these fields, so their values come only from
 * deserialization, and the getters return them as stored.
 */
package com.miletro.ismlar.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class Language {

    @Expose
    private Integer id;
    @Expose
    private String title;
    @Expose
    private String code;
    @Expose
    @SerializedName("names_count")
    private Integer namesCount;
    @Expose
    private Map<String, String> translations;

    /**
     * 
     * @return
     *     The code
     */
    public String getCode() {
        return code;
    }

    /**
     * 
     * @return
     *     The id
     */
    public Integer getId() {
        return id;
    }

    /**
     * 
     * @return
     *     The namesCount
     */
    public Integer getNamesCount() {
        return namesCount;
    }

    /**
     * 
     * @return
     *     The title
     */
    public String getTitle() {
        return title;
    }

    /**
     * 
     * @return
     *     The translations
     */
    public Map<String, String> getTranslations() {
        return translations;
    }

    /**
     * Returns only the title, so converting this object to text shows its title, or null when the
     * JSON had none.
     */
    public String toString() {
        return title;
    }
}
