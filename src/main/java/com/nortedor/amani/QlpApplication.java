/*
 * Sets up shared state when the app process starts: PreferenceStore and ProfileStore are
 * initialised with the Application, and AppCache.context gets the application context between
 * those two calls.
 */
package com.nortedor.amani;

import cache.AppCache;

import android.app.Application;

import com.nortedor.amani.core.PreferenceStore;
import com.nortedor.amani.core.ProfileStore;

public final class QlpApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceStore.initialize(this);
        AppCache.context = getApplicationContext();
        ProfileStore.initialize(this);
    }
}
