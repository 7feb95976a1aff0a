/*
 * Response model that maps the JSON "data" array onto a list of Name objects, exposed through
 * getNames.
 */
package com.miletro.ismlar.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.miletro.ismlar.model.Name;

import java.util.List;

public class NamesResult extends JsonResult{
    @Expose
    @SerializedName("data")
    private List<Name> names;

    public List<Name> getNames(){
        return names;
    }
}
