/*
 * Exercises SaveSync against a local zip file that stands in for the shared sync location, under
 * Robolectric. setUp points the "sync_uri" preference at an empty sync.zip, writeSave and readSave
 * work on the saves folder, and writeRemote plays another device by rewriting the zip. Each test
 * calls sync in order and checks the outcome after each step, so later asserts depend on what
 * earlier uploads recorded.
 */
package com.calnonor.wwe13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SaveSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File saves = new File(context.getExternalFilesDir(null), "saves");
    private final File syncFile = new File(context.getFilesDir(), "sync.zip");

    @Before
    public void setUp() throws Exception {
        // Initialised with the external files directory, the same root that the saves folder sits
        // under, before any sync call.
        LauncherNative.init(context.getExternalFilesDir(null).getAbsolutePath());
        syncFile.createNewFile();
        // A stored "sync_uri" is what makes sync count as set up; reportsMissingSetUpAndEmptySides
        // removes it to get NOT_SET_UP.
        SaveSync.prefs(context).edit().putString("sync_uri", Uri.fromFile(syncFile).toString()).commit();
    }

    private void writeSave(String name, String content) throws Exception {
        final File file = new File(saves, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
    }

    private String readSave(String name) throws Exception {
        return Files.readString(new File(saves, name).toPath());
    }

    /** Another device's upload: a sync file holding one save. */
    private void writeRemote(String name, String content) throws Exception {
        // Overwrites the whole sync file, so after each call the remote side holds only this one
        // entry.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(syncFile))) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes());
        }
    }

    /**
     * Passing null for preferLocal leaves a conflict unresolved, while true or false chooses a
     * side.
     */
    private SaveSync.Outcome sync(Boolean preferLocal, boolean skipDownload) {
        return SaveSync.sync(context, preferLocal, skipDownload).outcome;
    }

    @Test
    public void reportsMissingSetUpAndEmptySides() {
        // For the freshly created, empty sync file the display name is expected to be this
        // placeholder.
        assertEquals("(not reachable right now)", SaveSync.syncName(context));
        // Neither side has saves yet, so nothing is uploaded or downloaded.
        assertEquals(SaveSync.Outcome.NO_SAVES, sync(null, false));
        SaveSync.prefs(context).edit().remove("sync_uri").commit();
        assertFalse(SaveSync.isSetUp(context));
        assertEquals(SaveSync.Outcome.NOT_SET_UP, sync(null, false));
    }

    @Test
    public void uploadsThenDownloadsRemoteChanges() throws Exception {
        writeSave("slot1.sav", "local");
        writeSave("profiles/p1.dat", "profile");
        assertEquals(SaveSync.Outcome.UPLOADED, sync(null, false));
        assertEquals(SaveSync.Outcome.UP_TO_DATE, sync(null, false));

        writeRemote("slot2.sav", "remote");
        // With skipDownload set, the remote change is ignored and the local save stays as it was.
        assertEquals(SaveSync.Outcome.UP_TO_DATE, sync(null, true));
        assertEquals("local", readSave("slot1.sav"));
        assertEquals(SaveSync.Outcome.DOWNLOADED, sync(null, false));
        assertEquals("remote", readSave("slot2.sav"));
        // A download replaces the local saves with the remote set, so the local slot1.sav and
        // profiles folder are deleted.
        assertFalse(new File(saves, "slot1.sav").exists() || new File(saves, "profiles").exists());
        assertEquals(SaveSync.Outcome.UP_TO_DATE, sync(null, false));
    }

    @Test
    public void resolvesConflictsByPreference() throws Exception {
        writeSave("slot1.sav", "first");
        assertEquals(SaveSync.Outcome.UPLOADED, sync(null, false));

        writeSave("slot1.sav", "local");
        writeRemote("slot1.sav", "remote");
        // Both sides changed since the first upload, so without a preference sync reports CONFLICT
        // and leaves the local file alone.
        assertEquals(SaveSync.Outcome.CONFLICT, sync(null, false));
        assertEquals("local", readSave("slot1.sav"));
        assertEquals(SaveSync.Outcome.UPLOADED, sync(true, false));

        writeSave("slot1.sav", "local again");
        writeRemote("slot1.sav", "remote again");
        assertEquals(SaveSync.Outcome.DOWNLOADED, sync(false, false));
        assertEquals("remote again", readSave("slot1.sav"));
    }

    @Test
    public void failsOnASyncFileThatIsNoZip() throws Exception {
        writeSave("slot1.sav", "local");
        Files.write(syncFile.toPath(), "not a zip".getBytes());
        // preferLocal is false here, yet parsing the corrupt zip fails before any download could
        // touch the local save.
        final SaveSync.Result result = SaveSync.sync(context, false, false);
        assertEquals(SaveSync.Outcome.FAILED, result.outcome);
        assertTrue(result.message.endsWith(": Not a zip archive"));
        assertEquals("local", readSave("slot1.sav"));
    }
}
