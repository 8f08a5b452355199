package com.solnevan.android.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File copies and moves; the target's parent folders are created as needed.
 */
public class FileUtil {

	public static boolean copy(String from, String to) {
		try {
			return copy(new FileInputStream(from), to);
		} catch (IOException e) {
			Log.w("FileUtil", "Cannot read " + from, e);
			return false;
		}
	}

	/**
	 * Copies the stream into the file at to, then closes the stream.
	 */
	public static boolean copy(InputStream in, String to) {
		if (in == null) {
			return false;
		}
		try {
			File target = new File(to);
			File parent = target.getParentFile();
			if (parent != null && !parent.exists() && !parent.mkdirs()) {
				return false;
			}
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			Log.w("FileUtil", "Cannot copy to " + to, e);
			return false;
		} finally {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Renames from to to; where renaming fails (another file system), copies and deletes.
	 */
	public static boolean move(String from, String to) {
		File source = new File(from);
		if (!source.exists()) {
			return false;
		}
		File target = new File(to);
		File parent = target.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		if (source.renameTo(target)) {
			return true;
		}
		return copy(from, to) && source.delete();
	}
}
