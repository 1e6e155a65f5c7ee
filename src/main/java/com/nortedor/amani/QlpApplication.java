package com.nortedor.amani;

import cache.AppCache;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.nortedor.amani.core.PreferenceStore;
import com.nortedor.amani.core.ProfileStore;

import java.util.HashMap;

public final class QlpApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        final Application app = this;

        // Unused reads; they only make sure the classes are loaded first.
        SharedPreferences prefs = PreferenceStore.prefs;
        PreferenceStore.initialize((Context) app);
        HashMap entries = AppCache.entries;
        // AppCache.context is set before ProfileStore.initialize runs, so anything reading it
        // during that call already sees the application context.
        AppCache.context = getApplicationContext();
        ProfileStore.initialize((Context) app);
    }
}
