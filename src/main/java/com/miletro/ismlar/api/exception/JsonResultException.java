/*
 * Checked exception with a text message, used by BaseManager for empty, unparsable and
 * server-reported error responses.
 */
package com.miletro.ismlar.api.exception;

public class JsonResultException extends Exception {
    public JsonResultException(String detailMessage) {
        super(detailMessage);
    }
}
