/*
 * The launcher's native library: the natives of LauncherNative that the Java code calls. The
 * game's saves are the files under <filesDir>/saves, subfolders included.
 */
#define _XOPEN_SOURCE 700
#include <jni.h>
#include <errno.h>
#include <ftw.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <openssl/evp.h>
#include <zip.h>

#define ERROR_SIZE 512

static char saves_dir[PATH_MAX];

static char **paths;
static size_t path_count;

/* Adds the path of each regular save file, relative to saves_dir, to paths. */
static int collect(const char *path, const struct stat *st, int type, struct FTW *ftw) {
    if (type == FTW_F && S_ISREG(st->st_mode)) {
        paths = realloc(paths, (path_count + 1) * sizeof *paths);
        paths[path_count++] = strdup(path + strlen(saves_dir) + 1);
    }
    return 0;
}

static int compare_paths(const void *a, const void *b) {
    return strcmp(*(char *const *) a, *(char *const *) b);
}

/* Fills paths with the saves in sorted order. */
static void list_saves(void) {
    nftw(saves_dir, collect, 16, 0);
    qsort(paths, path_count, sizeof *paths, compare_paths);
}

static void free_saves(void) {
    while (path_count > 0) {
        free(paths[--path_count]);
    }
}

static int remove_entry(const char *path, const struct stat *st, int type, struct FTW *ftw) {
    return remove(path);
}

static void remove_tree(const char *path) {
    nftw(path, remove_entry, 16, FTW_DEPTH | FTW_PHYS);
}

/* Creates each missing folder on the way to the file at path. */
static void make_parents(char *path) {
    for (char *slash = strchr(path + 1, '/'); slash; slash = strchr(slash + 1, '/')) {
        *slash = '\0';
        mkdir(path, 0700);
        *slash = '/';
    }
}

JNIEXPORT void JNICALL
Java_com_calnonor_wwe13_LauncherNative_init(JNIEnv *env, jclass cls, jstring files_dir) {
    const char *dir = (*env)->GetStringUTFChars(env, files_dir, NULL);
    snprintf(saves_dir, sizeof saves_dir, "%s/saves", dir);
    (*env)->ReleaseStringUTFChars(env, files_dir, dir);
}

/* SHA-256 over each save's relative path and content in sorted order; "" without saves. */
JNIEXPORT jstring JNICALL
Java_com_calnonor_wwe13_LauncherNative_savesFingerprint(JNIEnv *env, jclass cls) {
    list_saves();
    char hex[2 * EVP_MAX_MD_SIZE + 1] = "";
    if (path_count > 0) {
        EVP_MD_CTX *digest = EVP_MD_CTX_new();
        EVP_DigestInit_ex(digest, EVP_sha256(), NULL);
        for (size_t i = 0; i < path_count; i++) {
            char path[PATH_MAX], buffer[65536];
            snprintf(path, sizeof path, "%s/%s", saves_dir, paths[i]);
            /* The path and its terminating NUL, then the content and its length, keep the parts apart. */
            EVP_DigestUpdate(digest, paths[i], strlen(paths[i]) + 1);
            unsigned long long length = 0;
            FILE *file = fopen(path, "rb");
            if (file) {
                size_t read;
                while ((read = fread(buffer, 1, sizeof buffer, file)) > 0) {
                    EVP_DigestUpdate(digest, buffer, read);
                    length += read;
                }
                fclose(file);
            }
            EVP_DigestUpdate(digest, &length, sizeof length);
        }
        unsigned char sum[EVP_MAX_MD_SIZE];
        unsigned int size;
        EVP_DigestFinal_ex(digest, sum, &size);
        EVP_MD_CTX_free(digest);
        for (unsigned int i = 0; i < size; i++) {
            sprintf(hex + 2 * i, "%02x", sum[i]);
        }
    }
    free_saves();
    return (*env)->NewStringUTF(env, hex);
}

/* Opens the zip at path, or writes why not to error. */
static zip_t *open_zip(const char *path, int flags, char *error) {
    int code;
    zip_t *zip = zip_open(path, flags, &code);
    if (!zip) {
        zip_error_t zip_error;
        zip_error_init_with_code(&zip_error, code);
        snprintf(error, ERROR_SIZE, "Can't open %s: %s", path, zip_error_strerror(&zip_error));
        zip_error_fini(&zip_error);
    }
    return zip;
}

/* Writes a zip of all saves, each entry named by its relative path; "" or the error text. */
JNIEXPORT jstring JNICALL
Java_com_calnonor_wwe13_LauncherNative_exportSaves(JNIEnv *env, jclass cls, jstring zip_path) {
    const char *target = (*env)->GetStringUTFChars(env, zip_path, NULL);
    char error[ERROR_SIZE] = "";
    zip_t *zip = open_zip(target, ZIP_CREATE | ZIP_TRUNCATE, error);
    if (zip) {
        list_saves();
        for (size_t i = 0; i < path_count && !*error; i++) {
            char path[PATH_MAX];
            snprintf(path, sizeof path, "%s/%s", saves_dir, paths[i]);
            zip_source_t *source = zip_source_file(zip, path, 0, -1);
            if (!source || zip_file_add(zip, paths[i], source, ZIP_FL_ENC_UTF_8) < 0) {
                zip_source_free(source);
                snprintf(error, ERROR_SIZE, "Can't add %s: %s", paths[i], zip_strerror(zip));
            }
        }
        free_saves();
        if (*error) {
            zip_discard(zip);
        } else if (zip_close(zip) < 0) {
            snprintf(error, ERROR_SIZE, "Can't write %s: %s", target, zip_strerror(zip));
            zip_discard(zip);
        }
    }
    (*env)->ReleaseStringUTFChars(env, zip_path, target);
    return (*env)->NewStringUTF(env, error);
}

/* Writes each file entry of zip under dir, or why not to error. */
static void extract(zip_t *zip, const char *dir, char *error) {
    zip_int64_t entries = zip_get_num_entries(zip, 0);
    for (zip_int64_t i = 0; i < entries && !*error; i++) {
        const char *name = zip_get_name(zip, i, 0);
        if (!*name || name[strlen(name) - 1] == '/') {
            continue;
        }
        char path[PATH_MAX], buffer[65536];
        snprintf(path, sizeof path, "%s/%s", dir, name);
        make_parents(path);
        zip_file_t *in = zip_fopen_index(zip, i, 0);
        FILE *out = in ? fopen(path, "wb") : NULL;
        zip_int64_t read = -1;
        while (out && (read = zip_fread(in, buffer, sizeof buffer)) > 0) {
            fwrite(buffer, 1, read, out);
        }
        if (out) {
            const int failed = ferror(out);
            if (fclose(out) != 0 || failed) {
                read = -1;
            }
        }
        if (read < 0) {
            snprintf(error, ERROR_SIZE, "Can't extract %s", name);
        }
        if (in) {
            zip_fclose(in);
        }
    }
}

/* Replaces the saves with the zip's entries; "" or the error text, the saves kept on error. */
JNIEXPORT jstring JNICALL
Java_com_calnonor_wwe13_LauncherNative_restoreBackup(JNIEnv *env, jclass cls, jstring zip_path) {
    const char *source = (*env)->GetStringUTFChars(env, zip_path, NULL);
    char error[ERROR_SIZE] = "";
    zip_t *zip = open_zip(source, ZIP_RDONLY | ZIP_CHECKCONS, error);
    if (zip) {
        /* Extracted beside the saves first, so a failure leaves them as they were. */
        char staging[PATH_MAX];
        snprintf(staging, sizeof staging, "%s.restore", saves_dir);
        remove_tree(staging);
        mkdir(staging, 0700);
        extract(zip, staging, error);
        zip_close(zip);
        if (*error) {
            remove_tree(staging);
        } else {
            remove_tree(saves_dir);
            if (rename(staging, saves_dir) != 0) {
                snprintf(error, ERROR_SIZE, "Can't replace the saves: %s", strerror(errno));
            }
        }
    }
    (*env)->ReleaseStringUTFChars(env, zip_path, source);
    return (*env)->NewStringUTF(env, error);
}
