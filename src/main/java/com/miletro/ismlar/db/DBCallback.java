/*
 * Notified without arguments on the main thread when a DB insert or indexing task has finished.
 */
package com.miletro.ismlar.db;

public interface DBCallback {
    public void onComplete();
}
