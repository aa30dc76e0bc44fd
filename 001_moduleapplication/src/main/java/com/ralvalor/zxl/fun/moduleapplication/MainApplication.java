/*
 * Host Application that hands each of its lifecycle callbacks to the module Applications in
 * CallModuleApplication, always after its own superclass call.
 */
package com.ralvalor.zxl.fun.moduleapplication;

import android.app.Application;
import android.content.Context;

public class MainApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super because building the list calls getPackageManager, which needs the base
        // context to be set.
        CallModuleApplication.callAttachBaseContext(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CallModuleApplication.callOnCreate(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        CallModuleApplication.callOnTerminate(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        CallModuleApplication.callOnLowMemory(this);
    }
}
