/*
 * Application subclass whose constructor and onCreate only call the superclass and add no startup
 * work.
 */
package com.miletro.ismlar.application;

import android.app.Application;

public class NamesApplication extends Application {
    public NamesApplication(){
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
