/*
 * Tests for the local copies of an uploaded resume and cover letter. A source file is saved as a
 * copy under the app's files directory, then renamed with its suffix kept and removed. Saving
 * needs write-storage permission, whether the source is a File or a content Uri, and Uris whose
 * last segment is "." or ".." are refused. Picked stands up a content provider under the authority
 * "picked" that reports the Uri's last segment as the display name and serves the same source file
 * for any Uri.
 */
package com.solnevan.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.solnevan.android.TestSupport;
import com.solnevan.android.model.member.CoverLetterData;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalUploadDataTest {
	/**
	 * Static so the provider, which Robolectric instantiates, can reach the file that setUp
	 * writes.
	 */
	private static File source;
	private Activity activity;
	private LocalUploadResumeData resume;

	/** Serves the source file, named by the Uri's last segment. */
	public static class Picked extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			c.addRow(new Object[] { u.getLastPathSegment() });
			return c;
		}
		public ParcelFileDescriptor openFile(Uri u, String m) throws FileNotFoundException {
			// Every Uri opens the same read-only file, so a saved copy must read "PDF" whatever
			// name it got.
			return ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		source = new File(activity.getCacheDir(), "cv.pdf");
		// Three bytes, "PDF", which each saved copy is compared against.
		Files.write(source.toPath(), "PDF".getBytes());
		resume = LocalUploadResumeData.getLocalUploadResumeData(activity);
	}

	private void grant() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Test
	public void savesCopyRenamesKeepingSuffixAndRemoves() throws Exception {
		grant();
		resume.saveUploadResume(source, activity);
		File copy = resume.getFile();
		assertEquals("cv.pdf", resume.getName());
		assertTrue(copy.getPath().startsWith(activity.getFilesDir().getPath()));
		assertEquals("PDF", new String(Files.readAllBytes(copy.toPath())));
		// The last update time must lie within a minute of now.
		assertTrue(Math.abs(resume.getLastUpdateDate().getTime() - System.currentTimeMillis()) < 60000);
		// Renaming to "mine" keeps the ".pdf" suffix and leaves only the renamed file on disk.
		resume.renameUploadResume("mine");
		assertEquals("mine.pdf", resume.getName());
		assertTrue(resume.getFile().exists() && !copy.exists());
		copy = resume.getFile();
		resume.removeUploadResume();
		assertFalse(copy.exists() || resume.hasLocalUploadResume());
	}

	@Test
	public void savesFromUriWithPermissionRejectingDotNames() throws Exception {
		Robolectric.setupContentProvider(Picked.class, "picked");
		// Without the permission neither a Uri nor a File is saved.
		resume.saveUploadResume(Uri.parse("content://picked/letter.doc"), activity);
		resume.saveUploadResume(source, activity);
		assertFalse(resume.hasLocalUploadResume());
		grant();
		resume.saveUploadResume(Uri.parse("content://picked/letter.doc"), activity);
		// Dot names are refused, so the name and content stay those of letter.doc.
		resume.saveUploadResume(Uri.parse("content://picked/.."), activity);
		resume.saveUploadResume(Uri.parse("content://picked/."), activity);
		assertEquals("letter.doc", resume.getName());
		assertEquals("PDF", new String(Files.readAllBytes(resume.getFile().toPath())));
	}

	@Test
	public void coverLetterIsKeptApartFromResume() {
		grant();
		LocalUploadCoverLetterData letter = LocalUploadCoverLetterData.getLocalUploadCoverData(activity);
		resume.saveUploadResume(source, activity);
		letter.saveUploadCoverLetter(source, activity);
		// Renaming the letter leaves the resume's name untouched, and removing the letter keeps
		// the resume's file.
		letter.renameUploadCoverLetter("letter");
		assertEquals("letter.pdf", letter.getName());
		assertEquals("cv.pdf", resume.getName());
		letter.removeUploadCoverLetter();
		assertTrue(resume.getFile().exists() && !letter.hasLocalUploadCoverLetter());
		// A CoverLetterData built with false and two nulls reports "---" as its online date.
		assertEquals("---", new CoverLetterData(false, null, null).getOnlineCoverLetterUpdatedDate());
	}
}
