/*
 * Response model that maps the JSON "data" array onto a list of Language objects; the getter
 * returns null when the field is absent.
 */
package com.miletro.ismlar.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.miletro.ismlar.model.Language;

import java.util.List;

public class LanguageResult extends JsonResult {
    @Expose
    @SerializedName("data")
    private List<Language> languages;

    public List<Language> getLanguages(){
        return languages;
    }

}
