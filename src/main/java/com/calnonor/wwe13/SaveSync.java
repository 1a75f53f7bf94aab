/*
 * Keeps the game's local saves in step with one user-chosen document, whose content Uri is stored
 * in the private "launcher" preferences. sync copies that document into a scratch file in the
 * cache. It compares a native fingerprint of the local saves and a SHA-256 of the copied zip with
 * the values stored after the last successful transfer. From those two "changed" flags it
 * restores, exports and uploads, reports a conflict, or does nothing. The stored values are
 * updated only after a successful download or upload, and sync runs one call at a time over the
 * shared scratch files.
 */
package com.calnonor.wwe13;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

final class SaveSync {
    enum Outcome {NOT_SET_UP, UP_TO_DATE, UPLOADED, DOWNLOADED, CONFLICT, NO_SAVES, FAILED}

    /**
     * Pairs an outcome with a user-facing message, which is empty only for NOT_SET_UP.
     */
    static final class Result {
        final Outcome outcome;
        final String message;

        Result(Outcome outcome, String message) {
            this.outcome = outcome;
            this.message = message;
        }
    }

    private SaveSync() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("launcher", Context.MODE_PRIVATE);
    }

    static boolean isSetUp(Context context) {
        // A missing or empty "sync_uri" means sync is not set up.
        return !prefs(context).getString("sync_uri", "").isEmpty();
    }

    /** The chosen file's name, or a neutral not-reachable note — never crashes. */
    static String syncName(Context context) {
        final String uri = prefs(context).getString("sync_uri", "");
        if (uri.isEmpty()) {
            return "";
        }
        // A null cursor, an empty cursor or any exception falls through to the not-reachable note.
        try (Cursor cursor = context.getContentResolver().query(Uri.parse(uri),
            new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
            // reachability is never an error
        }
        return "(not reachable right now)";
    }

    /** Cheap identity of the remote file (size|last-modified) — no download needed. */
    private static String remoteSignature(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri,
            new String[]{OpenableColumns.SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED},
            null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                final long size = cursor.isNull(0) ? -1 : cursor.getLong(0);
                final long modified = cursor.isNull(1) ? -1 : cursor.getLong(1);
                return size + "|" + modified;
            }
        } catch (Exception ignored) {
            // not all providers report these
        }
        return null;
    }

    /**
     * Streams the file in 64 KiB chunks and returns 64 lowercase hex characters.
     */
    private static String sha256(File file) throws Exception {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            final byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        final StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Sync local saves with the sync file. preferLocal: upload (true) or download (false)
     * even over a detected conflict (null → conflicts are reported, not resolved).
     * skipDownload: remote changes are never applied to the local saves.
     */
    static synchronized Result sync(Context context, Boolean preferLocal, boolean skipDownload) {
        final SharedPreferences prefs = prefs(context);
        final String syncUri = prefs.getString("sync_uri", "");
        if (syncUri.isEmpty()) {
            return new Result(Outcome.NOT_SET_UP, "");
        }
        final Uri uri = Uri.parse(syncUri);
        final File scratch = new File(context.getCacheDir(), "sync");
        scratch.mkdirs();

        try {
            // Read before any restore. An upload records this value as the last-synced
            // fingerprint.
            final String localFp = LauncherNative.savesFingerprint();
            final String localFpLast = prefs.getString("sync_local_fp", "");
            final String remoteShaLast = prefs.getString("sync_remote_sha", "");
            final File remoteZip = new File(scratch, "remote.zip");

            // A null stream or FileNotFoundException is reported as unreachable rather than
            // thrown.
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(remoteZip)) {
                if (in == null) {
                    return new Result(Outcome.FAILED, "The sync file can't be reached right now.");
                }
                copy(in, out);
            } catch (FileNotFoundException missing) {
                return new Result(Outcome.FAILED, "The sync file can't be reached right now.");
            }
            // A zero-length document counts as having no remote saves, so remoteSha stays "" and
            // remoteChanged is false.
            final boolean remoteMissing = remoteZip.length() == 0;

            final String remoteSha = remoteMissing ? "" : sha256(remoteZip);
            // An empty fingerprint means there are no local saves and never counts as a change.
            final boolean localChanged = !localFp.isEmpty() && !localFp.equals(localFpLast);
            final boolean remoteChanged = !remoteMissing && !remoteSha.equals(remoteShaLast);

            // A conflict is reported only when both sides changed and the caller gave no
            // preference.
            if (remoteChanged && localChanged && preferLocal == null) {
                return new Result(Outcome.CONFLICT,
                    "Your saves changed on this device and in the sync file since the last sync.");
            }

            // download and upload are never both true. If both sides changed, preferLocal FALSE
            // gives download only and TRUE gives upload only. If only one side changed, only that
            // direction runs.
            final boolean download = remoteChanged && (!localChanged || Boolean.FALSE.equals(preferLocal));
            final boolean upload = localChanged && (!remoteChanged || Boolean.TRUE.equals(preferLocal));

            // With skipDownload a pending download falls through to UP_TO_DATE. The stored values
            // stay unchanged, so the remote change is still detected next time.
            if (download && !skipDownload) {
                final String error = LauncherNative.restoreBackup(remoteZip.getAbsolutePath());
                if (!error.isEmpty()) {
                    return new Result(Outcome.FAILED, error);
                }
                // The fingerprint is re-read after the restore, so the next sync compares against
                // the restored saves. The remote hash is stored so the same file is not downloaded
                // again.
                final String newFp = LauncherNative.savesFingerprint();
                prefs.edit()
                    .putString("sync_local_fp", newFp)
                    .putString("sync_remote_sha", remoteSha)
                    .apply();
                return new Result(Outcome.DOWNLOADED, "Saves downloaded from the sync file.");
            }
            if (upload) {
                final File localZip = new File(scratch, "upload.zip");
                final String error = LauncherNative.exportSaves(localZip.getAbsolutePath());
                if (!error.isEmpty()) {
                    return new Result(Outcome.FAILED, error);
                }
                try (InputStream in = new FileInputStream(localZip);
                     OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
                    copy(in, out);
                }
                // The hash of the zip just written is stored, so the next sync sees the document
                // as unchanged unless it is written elsewhere.
                prefs.edit()
                    .putString("sync_local_fp", localFp)
                    .putString("sync_remote_sha", sha256(localZip))
                    .apply();
                //noinspection ResultOfMethodCallIgnored
                localZip.delete();
                return new Result(Outcome.UPLOADED, "Saves uploaded to the sync file.");
            }
            // NO_SAVES only when neither side has saves. Otherwise nothing needed transferring.
            return localFp.isEmpty() && remoteMissing
                ? new Result(Outcome.NO_SAVES, "No saves yet.")
                : new Result(Outcome.UP_TO_DATE, "Saves are up to date.");
        } catch (Exception e) {
            // Any exception, including one during the upload copy, gives FAILED and leaves the
            // stored values untouched.
            return new Result(Outcome.FAILED, "Sync failed: " + e.getMessage());
        } finally {
            // Runs on every exit path, including the early returns.
            new File(scratch, "remote.zip").delete();
        }
    }

    /**
     * Copies until read returns 0 or -1. The caller owns and closes both streams.
     */
    static void copy(InputStream in, OutputStream out) throws Exception {
        final byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }
}
