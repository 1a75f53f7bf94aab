/*
 * Declares the calls into the native library "wwe13launcher", which is loaded when the class is
 * first initialized. Most calls return a String. The sync code treats an empty string from
 * restoreBackup and exportSaves as success and any other text as an error message.
 */
package com.calnonor.wwe13;

final class LauncherNative {
    static {
        System.loadLibrary("wwe13launcher");
    }

    private LauncherNative() {
    }

    /**
     * The activity calls this with the app's external files directory before it runs a save sync.
     */
    static native void init(String filesDir);

    static native int getLanguage();

    static native String setLanguage(int language);

    static native String status();

    static native String inspectPackage(String path);

    static native String importPackage(String path);

    static native String extractIso(String path);

    static native String exportSaves(String path);

    static native String backupSaves();

    static native String listBackups();

    static native String restoreBackup(String path);

    static native String savesFingerprint();

    static native String listSongs();

    static native String removeSong(String categoryId);

    static native String listCreations();

    static native String importCreations(String[] paths, String category, boolean series);

    static native String removeCreation(String id);

    static native String progress();

    static native void cancel();
}
