/*
 * Lazily creates and caches a Gson that reads and writes only fields marked @Expose.
 * getGsonInstance builds it on first use, and initInstance replaces it.
 */
package com.miletro.ismlar.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonSingleton {
    public static Gson instance;

    private GsonSingleton(){

    }

    public static void initInstance(){
        instance = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    public static Gson getGsonInstance(){
        if (instance == null)
            initInstance();
        return instance;
    }
}
