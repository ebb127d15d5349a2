/*
 * Application subclass that only installs MultiDex once the base context is attached; onCreate
 * adds nothing beyond the superclass.
 */
package com.cyvolix.documentscanner;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

public class DocumentScannerApplication extends Application
{
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(getBaseContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
