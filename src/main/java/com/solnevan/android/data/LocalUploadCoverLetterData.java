/*
 * Keeps one cover letter copied into the app's private files folder and remembers its path under a
 * single key in the default shared preferences. The two save methods copy a chosen File or content
 * Uri into that folder and store the new path only after the copy succeeds. Each save calls
 * removeUploadCoverLetter first, so a new letter replaces the old one instead of sitting beside
 * it. Every read goes back through getFile, which rebuilds a File from the stored path. Renaming
 * moves the file and then rewrites the stored path.
 */
package com.solnevan.android.data;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.solnevan.android.utils.FileUtil;
import com.solnevan.android.utils.PermissionUtil;
import com.solnevan.android.utils.StringUtil;
import com.solnevan.android.utils.UriUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;

public class LocalUploadCoverLetterData {

    /**
     * Subfolder under getFilesDir, so a saved letter ends up at
     * "<filesDir>/LocalUploadCoverLetter/letter.pdf".
     */
    private static final String PATH = "/LocalUploadCoverLetter";
    private static final String K_LOCAL_UPLOAD_COVER_LETTER_PATH = "k_local_upload_cover_letter_path";

    private Context context;
    private SharedPreferences sp;
    private static LocalUploadCoverLetterData localUploadCoverLetterData;

    /**
     * Creates the instance on the first call and keeps the context given then; later calls return
     * that same instance and ignore their argument.
     */
    public static LocalUploadCoverLetterData getLocalUploadCoverData(Context context) {
        if (localUploadCoverLetterData == null) {
            localUploadCoverLetterData = new LocalUploadCoverLetterData(context);
        }
        return localUploadCoverLetterData;
    }

    private LocalUploadCoverLetterData(Context context) {
        this.context = context;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * True whenever a path is stored, even if the file at that path no longer exists on disk.
     */
    public boolean hasLocalUploadCoverLetter() {
        return getFile() != null;
    }

    public String getName() {
        File file = getFile();
        if (file != null) {
            return file.getName();
        }
        return null;
    }

    /**
     * For a missing file File.lastModified returns 0, so this yields a Date at the epoch rather
     * than null.
     */
    public Date getLastUpdateDate() {
        File file = getFile();
        if (file != null) {
            return new Date(file.lastModified());
        }
        return null;
    }

    /**
     * Null when no path is saved; otherwise a new File is built on each call, so callers see
     * renames and removals at once.
     */
    public File getFile() {
        String path = sp.getString(K_LOCAL_UPLOAD_COVER_LETTER_PATH, null);
        return path != null ? new File(path) : null;
    }

    public void saveUploadCoverLetter(File file, Activity activity) {
        if (!PermissionUtil.checkPermission(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            return;
        }
        // Runs before the copy, so if the copy fails the previous letter is already deleted and no
        // path remains stored.
        removeUploadCoverLetter();
        String path = context.getFilesDir() + PATH + "/" + file.getName();
        if (FileUtil.copy(file.getAbsolutePath(), path)) {
            sp.edit().putString(K_LOCAL_UPLOAD_COVER_LETTER_PATH, path).commit();
        }
    }

    public void saveUploadCoverLetter(Uri uri, Activity activity) {
        if (!PermissionUtil.checkPermission(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            return;
        }
        // getName keeps only the last path segment, so a reported name "docs/letter.pdf" becomes
        // "letter.pdf" and stays inside the folder.
        String fileName = new File(String.valueOf(UriUtil.Companion.fileName(activity, uri))).getName();
        // Empty names and names that refer to a directory itself are rejected before anything is
        // removed, leaving the current letter untouched.
        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
            return;
        }
        removeUploadCoverLetter();
        String path = context.getFilesDir() + PATH + "/" + fileName;
        boolean copied = false;
        try {
            // A missing source makes openInputStream throw, which leaves copied false and stores
            // nothing.
            copied = FileUtil.copy(activity.getContentResolver().openInputStream(uri), path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (copied) {
            sp.edit().putString(K_LOCAL_UPLOAD_COVER_LETTER_PATH, path).commit();
        }
    }

    public void removeUploadCoverLetter() {
        File file = getFile();
        if (file != null && file.exists()) {
            file.delete();
        }
        // The key is cleared even when the file was already gone, so hasLocalUploadCoverLetter
        // turns false.
        sp.edit().remove(K_LOCAL_UPLOAD_COVER_LETTER_PATH).commit();
    }

    public void renameUploadCoverLetter(String name) {
        if (getFile().exists()) {
            String oldPath = getFile().getAbsolutePath();
            String fileName = getName();
            // The new name, then a dot and getSuffix of the old name, in the same folder.
            String newPath = getFile().getParent() + "/" + name + "." + StringUtil.getSuffix(fileName);
            // The stored path changes only if the move succeeds; otherwise it keeps pointing at
            // the old file.
            if (FileUtil.move(oldPath, newPath)) {
                sp.edit().putString(K_LOCAL_UPLOAD_COVER_LETTER_PATH, newPath).commit();
            }
        }
    }
}
