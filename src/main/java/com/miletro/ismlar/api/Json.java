/*
 * Converts to and from JSON through one shared Gson instance. toJson writes the runtime subclass's
 * fields, and getFromJson returns an Object that the caller casts to the requested type.
 */
package com.miletro.ismlar.api;

/**
 * Base of the objects read from and written to JSON through GsonSingleton.
 */
public class Json {

    public static Object getFromJson(String json, Class type) {
        return GsonSingleton.getGsonInstance().fromJson(json, type);
    }

    public String toJson() {
        return GsonSingleton.getGsonInstance().toJson(this);
    }
}
