/*
 * Gson response model whose exposed data object holds a description and an id; when data is
 * absent, the getters return null and -1.
 */
package com.miletro.ismlar.api;

import com.google.gson.annotations.Expose;

public class DescriptionResult extends JsonResult{
    @Expose
    private Data data;

    public String getDescription(){
        return data != null? data.description : null;
    }

    public Long getId(){
        return data != null? data.id : Long.valueOf(-1);
    }

    private class Data {
        @Expose
        String description;
        @Expose
        Long id;
    }
}
