/*
 * Launches WWE13Activity through the package's launch intent and checks its startup and what
 * happens to saves when it stops. setUpSync writes one local save, points "sync_uri" at an empty
 * sync.zip and sets "sync_auto". With auto sync on, stopping should upload in the background; with
 * it off, the sync file should stay empty.
 */
package com.calnonor.wwe13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class WWE13ActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private ActivityController<WWE13Activity> launch() {
        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start and resume, so onCreate has loaded the
        // native libraries by the time this returns.
        return Robolectric.buildActivity(WWE13Activity.class, intent).setup();
    }

    @Test
    public void startsTheGameOnTheSdlSurface() throws Exception {
        final ActivityController<WWE13Activity> controller = launch();
        final WWE13Activity activity = controller.get();
        // The window's decor view must have no background drawable.
        assertNull(activity.getWindow().getDecorView().getBackground());
        final ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof SurfaceView);
        // libmain.so links librexruntime.so, so it loads only after rexruntime.
        final String maps = new String(Files.readAllBytes(Paths.get("/proc/self/maps")));
        assertTrue(maps.contains("/librexruntime.so") && maps.contains("/libmain.so"));
        controller.pause().stop();
    }

    private File setUpSync(boolean auto) throws Exception {
        final File saves = new File(context.getExternalFilesDir(null), "saves");
        saves.mkdirs();
        Files.write(new File(saves, "slot1.sav").toPath(), "local".getBytes());
        final File syncFile = new File(context.getFilesDir(), "sync.zip");
        syncFile.createNewFile();
        // "sync_auto" chooses whether stopping the activity uploads the saves.
        SaveSync.prefs(context).edit()
            .putString("sync_uri", Uri.fromFile(syncFile).toString())
            .putBoolean("sync_auto", auto)
            .commit();
        return syncFile;
    }

    @Test
    public void stopUploadsTheSavesToTheSyncFile() throws Exception {
        final File syncFile = setUpSync(true);
        launch().stop();
        // The upload runs after stop returns, so the test polls up to 100 times at 100 ms, about
        // 10 seconds, until "sync_remote_sha" is written.
        for (int i = 0; i < 100 && SaveSync.prefs(context).getString("sync_remote_sha", "").isEmpty(); i++) {
            Thread.sleep(100);
        }
        try (ZipFile zip = new ZipFile(syncFile)) {
            // Only the single save written by setUpSync should be in the archive.
            assertEquals(1, zip.size());
            assertEquals("local", new String(zip.getInputStream(zip.getEntry("slot1.sav")).readAllBytes()));
        }
    }

    @Test
    public void stopWithoutAutoSyncLeavesTheSyncFile() throws Exception {
        final File syncFile = setUpSync(false);
        launch().stop();
        // Nothing sets a preference in this case, so a fixed one-second wait gives a background
        // upload time to show up as a non-empty file.
        Thread.sleep(1000);
        assertEquals(0, syncFile.length());
    }
}
