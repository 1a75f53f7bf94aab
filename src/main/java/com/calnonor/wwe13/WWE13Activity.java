package com.calnonor.wwe13;

import android.content.Context;
import android.os.Bundle;

import org.libsdl.app.SDLActivity;

/**
 * The SDL activity: loads the runtime library next to the main game library.
 */
public class WWE13Activity extends SDLActivity {

    @Override
    protected String[] getLibraries() {
        // Loaded in this order: the runtime before main.
        return new String[]{"rexruntime", "main"};
    }

    /**
     * Drops the window background and puts the game surface on top of the window.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(null);
        if (mSurface != null) {
            mSurface.setZOrderOnTop(true);
        }
    }

    /**
     * Auto-syncs the saves in the background when the game is stopped, if sync is set
     * up and auto-sync is on. Downloads are never applied here and conflicts are left
     * unresolved.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Auto-sync is on when the preference has never been written.
        if (!SaveSync.isSetUp(this) || !SaveSync.prefs(this).getBoolean("sync_auto", true)) {
            return;
        }
        // Uses the application context so the thread doesn't hold on to the stopped activity.
        final Context app = getApplicationContext();
        // File and provider I/O run off the main thread. Overlapping stops queue on the
        // synchronized sync.
        new Thread(() -> {
            LauncherNative.init(app.getExternalFilesDir(null).getAbsolutePath());
            SaveSync.sync(app, null, true);
        }).start();
    }
}
