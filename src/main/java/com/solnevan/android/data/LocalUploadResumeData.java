/*
 * Stores a single uploaded resume as a copy in the app's private files folder, tracking its
 * location through one key in the default shared preferences. Saving from a File or a content Uri
 * copies into that folder and records the path only when the copy returns true. Each save first
 * clears the previous resume through removeUploadResume. Name, date and existence checks all
 * derive from getFile, which reads the stored path afresh. Renaming moves the copy and then
 * updates the key.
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

public class LocalUploadResumeData {

    /**
     * Folder appended to getFilesDir, giving paths such as "<filesDir>/LocalUploadResume/cv.pdf".
     */
    private static final String PATH = "/LocalUploadResume";
    private static final String K_LOCAL_UPLOAD_RESUME_PATH = "k_local_upload_resume_path";

    private Context context;
    private SharedPreferences sp;
    private static LocalUploadResumeData localUploadResumeData;

    /**
     * The first caller's context is the one kept; every later call gets the same object whatever
     * context it passes.
     */
    public static LocalUploadResumeData getLocalUploadResumeData(Context context) {
        if (localUploadResumeData == null) {
            localUploadResumeData = new LocalUploadResumeData(context);
        }
        return localUploadResumeData;
    }

    private LocalUploadResumeData(Context context) {
        this.context = context;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Checks only that a path is recorded, not that the file is still present.
     */
    public boolean hasLocalUploadResume() {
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
     * A recorded but missing file gives lastModified 0, so the result is the epoch, not null.
     */
    public Date getLastUpdateDate() {
        File file = getFile();
        if (file != null) {
            return new Date(file.lastModified());
        }
        return null;
    }

    /**
     * Null when the key is absent; otherwise a fresh File from the current stored path.
     */
    public File getFile() {
        String path = sp.getString(K_LOCAL_UPLOAD_RESUME_PATH, null);
        return path != null ? new File(path) : null;
    }

    public void saveUploadResume(File file, Activity activity) {
        if (!PermissionUtil.checkPermission(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            return;
        }
        // Removal happens before copying, so a failed copy leaves no resume at all rather than the
        // old one.
        removeUploadResume();
        String path = context.getFilesDir() + PATH + "/" + file.getName();
        if (FileUtil.copy(file.getAbsolutePath(), path)) {
            sp.edit().putString(K_LOCAL_UPLOAD_RESUME_PATH, path).commit();
        }
    }

    public void saveUploadResume(Uri uri, Activity activity) {
        if (!PermissionUtil.checkPermission(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            return;
        }
        // Only the final segment of the provider's name is used, e.g. "a/b/resume.docx" becomes
        // "resume.docx".
        String fileName = new File(String.valueOf(UriUtil.Companion.fileName(activity, uri))).getName();
        // Bad names return here, before removeUploadResume, so the existing resume survives.
        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
            return;
        }
        removeUploadResume();
        String path = context.getFilesDir() + PATH + "/" + fileName;
        boolean copied = false;
        try {
            // If the Uri cannot be opened, the exception is printed and copied stays false, so
            // nothing is recorded.
            copied = FileUtil.copy(activity.getContentResolver().openInputStream(uri), path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (copied) {
            sp.edit().putString(K_LOCAL_UPLOAD_RESUME_PATH, path).commit();
        }
    }

    public void removeUploadResume() {
        File file = getFile();
        if (file != null && file.exists()) {
            file.delete();
        }
        // Runs whether or not a file was deleted, so the recorded path is always dropped.
        sp.edit().remove(K_LOCAL_UPLOAD_RESUME_PATH).commit();
    }

    public void renameUploadResume(String name) {
        if (getFile().exists()) {
            String oldPath = getFile().getAbsolutePath();
            String fileName = getName();
            // The new name, followed by a dot and the old name's suffix, goes in the same folder.
            String newPath = getFile().getParent() + "/" + name + "." + StringUtil.getSuffix(fileName);
            // The key is rewritten only after a successful move, keeping it in step with the file
            // on disk.
            if (FileUtil.move(oldPath, newPath)) {
                sp.edit().putString(K_LOCAL_UPLOAD_RESUME_PATH, newPath).commit();
            }
        }
    }
}
