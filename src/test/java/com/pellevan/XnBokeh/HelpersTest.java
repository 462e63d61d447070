/*
 * Checks the saving and utility helpers on Robolectric. Util.addImage and addFile write and
 * register pictures, and the media provider from Launcher.setUpHost collects their rows in order.
 * Util.copyExif copies EXIF tags between JPEG files, Util.closeSilently swallows errors, and
 * ThumbActionView steps through texture group 0. Files live in a per-test temporary folder.
 */
package com.pellevan.XnBokeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Looper;
import android.provider.MediaStore.Images.ImageColumns;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpersTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private MediaStoreStandIn media;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		// media.rows holds the values each registration inserts, in order.
		media = Launcher.setUpHost();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	private File jpeg(String name) throws IOException {
		File file = tmp.newFile(name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// An 8x8 bitmap compressed at quality 90 gives a real JPEG that ExifInterface can open
			// and rewrite.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	@Test
	public void addImageWritesTheFileThenRegistersIt() throws Exception {
		// The folder does not exist yet, so the first call must create it.
		String folder = tmp.getRoot().getPath() + "/new";
		// Orientation is passed in a one-element array that addImage updates; here 90 becomes 0.
		int[] orientation = {90};
		MyUri saved = Util.addImage(resolver, "t", 1234L, null, folder, "a.jpg",
				Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888), null, orientation, true, 80);
		assertEquals(folder + "/a.jpg", saved.toString());
		assertEquals(30, BitmapFactory.decodeFile(folder + "/a.jpg").getWidth());
		assertEquals(0, orientation[0]);
		ContentValues row = media.rows.get(0);
		assertEquals("image/jpeg", row.getAsString(ImageColumns.MIME_TYPE));
		assertEquals("a.jpg", row.getAsString(ImageColumns.DISPLAY_NAME));
		assertEquals(1234L, (long) row.getAsLong(ImageColumns.DATE_TAKEN));

		// With no bitmap, the raw bytes are written unchanged: three bytes in, three bytes in
		// b.png, the row typed image/png and lacking DATE_TAKEN.
		byte[] raw = {1, 2, 3};
		Util.addImage(resolver, null, 0L, null, folder, "b.png", null, raw, new int[1], false, 0);
		assertEquals(3, Files.readAllBytes(new File(folder, "b.png").toPath()).length);
		assertEquals("image/png", media.rows.get(1).getAsString(ImageColumns.MIME_TYPE));
		assertTrue(!media.rows.get(1).containsKey(ImageColumns.DATE_TAKEN));

		// A plain file where the folder should be makes addImage return null and add no row, so
		// the count stays at 2.
		File notAFolder = tmp.newFile("plain");
		assertNull(Util.addImage(resolver, null, 0L, null, notAFolder.getPath(), "c.jpg", null, raw, new int[1], true, 0));
		assertEquals(2, media.rows.size());
	}

	@Test
	public void addFileRegistersAFileAsJpeg() {
		// addFile registers the path, taking the display name from its last segment and the type
		// as JPEG.
		MyUri saved = Util.addFile(resolver, null, 0L, null, "/x/y/b.jpg");
		assertEquals("/x/y/b.jpg", saved.toString());
		assertEquals("b.jpg", media.rows.get(0).getAsString(ImageColumns.DISPLAY_NAME));
		assertEquals("image/jpeg", media.rows.get(0).getAsString(ImageColumns.MIME_TYPE));
	}

	@Test
	public void copyExifCopiesTagsAndGpsOnlyWhenAsked() throws Exception {
		// The source gets a MAKE tag and a GPS latitude; copying with the last argument false
		// keeps MAKE and drops GPS, while true copies GPS too.
		File src = jpeg("src.jpg");
		ExifInterface exif = new ExifInterface(src.getPath());
		exif.setAttribute(ExifInterface.TAG_MAKE, "Pelle");
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "48/1,51/1,0/1");
		exif.saveAttributes();

		File dst = jpeg("dst.jpg");
		Util.copyExif(src.getPath(), dst.getPath(), 640, 480, false);
		ExifInterface copied = new ExifInterface(dst.getPath());
		assertEquals("Pelle", copied.getAttribute(ExifInterface.TAG_MAKE));
		assertNull(copied.getAttribute(ExifInterface.TAG_GPS_LATITUDE));

		Util.copyExif(src.getPath(), dst.getPath(), 640, 480, true);
		assertEquals("48/1,51/1,0/1", new ExifInterface(dst.getPath()).getAttribute(ExifInterface.TAG_GPS_LATITUDE));
		// A missing source changes nothing and throws nothing.
		Util.copyExif(tmp.getRoot() + "/none.jpg", dst.getPath(), 1, 1, true);
	}

	@Test
	public void closeSilentlySwallowsFailures() {
		// Both calls must return without throwing: null, and a close that throws IOException.
		Util.closeSilently(null);
		Util.closeSilently(new Closeable() {
			public void close() throws IOException {
				throw new IOException("closed");
			}
		});
	}

	@Test
	public void theStripStepsWithinItsEntriesAndRecycles() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The strip is attached to the activity and given no thumbnail before group 0 is set; the
		// idle lets its thumbnails be made.
		ThumbActionView strip = new ThumbActionView(activity);
		activity.setContentView(strip);
		strip.setThumbnail(null);
		strip.setImageProcess(new TextureProcess(0, activity.getAssets(), activity), false);
		shadowOf(Looper.getMainLooper()).idle();
		List<Integer> clicked = new ArrayList<>();
		// The listener records the positions of steps that move; steps stopped at an end record
		// nothing, giving [1, 4].
		strip.setOnActionClickListener(clicked::add);

		// goPrevious moves to higher positions and goNext to lower ones: from 0 previous gives 1,
		// at 5 it stays, so 5 is the last entry, and at 0 next stays.
		strip.goPrevious();
		assertEquals(1, strip.getSelectedItemPosition());
		strip.setSelection(5);
		strip.goPrevious();
		assertEquals(5, strip.getSelectedItemPosition());
		strip.goNext();
		assertEquals(4, strip.getSelectedItemPosition());
		strip.setSelection(0);
		strip.goNext();
		assertEquals(0, strip.getSelectedItemPosition());
		assertEquals(List.of(1, 4), clicked);

		// recycle leaves the adapter empty.
		strip.recycle();
		assertEquals(0, strip.getAdapter().getCount());
	}
}
