/*
 * Receives either the parsed object or the failure of a BaseManager.load request, on the UI or
 * handler thread.
 */
package com.miletro.ismlar.api;

public interface LoaderCallback {
    public void onComplete(Object data);
    public void onError(Exception ex);
}
