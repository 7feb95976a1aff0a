/*
 * Base response model holding status and message; BaseManager treats the status "error" as a
 * failure and uses message as its text.
 */
package com.miletro.ismlar.api;

import com.google.gson.annotations.Expose;

public class JsonResult extends Json {
    @Expose
    private String status;
    @Expose
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

}
