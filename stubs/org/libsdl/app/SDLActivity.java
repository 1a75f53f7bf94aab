/*
 * Stand-in for SDL's Java layer, which no registry serves here. SDL, an engine layer and
 * renderer, is not rebuilt: this only loads the libraries that getLibraries() names and shows a
 * plain game surface, with the members that WWE13Activity uses.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

public class SDLActivity extends Activity {
    protected SurfaceView mSurface;

    protected String[] getLibraries() {
        return new String[]{"main"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) {
            System.loadLibrary(library);
        }
        mSurface = new SurfaceView(this);
        setContentView(mSurface);
    }
}
