/*
 * Robolectric tests for ViewActivity. Each test writes a 400x300 PNG of one gray level to a
 * temporary folder, points the "folder" preference there and opens the picture through an intent.
 * The tap helper drives the category strip and the texture strip, and idle lets posted work
 * finish. The screened helper computes the colour a texture should give over the gray photo, which
 * assertColour compares within a small margin. Saving tests read the files under XnLight in that
 * folder and the rows of the provider returned by Launcher.setUpHost.
 */
package com.pellevan.XnBokeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewActivityTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Red, green and blue of every pixel in the test photo, and the base that screened blends
	 * over.
	 */
	private static final int GRAY = 64;
	private MediaStoreStandIn media;
	private File photo;

	@Before
	public void setUp() throws Exception {
		media = Launcher.setUpHost();
		photo = tmp.newFile("photo.png");
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(GRAY, GRAY, GRAY));
		try (FileOutputStream out = new FileOutputStream(photo)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// commit writes synchronously, so the folder is set before any activity reads it; saved
		// pictures then land in an XnLight folder under the temporary root.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("folder", tmp.getRoot().getPath()).commit();
	}

	private ActivityController<ViewActivity> start(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
		ActivityController<ViewActivity> controller = Robolectric.buildActivity(ViewActivity.class, intent).setup();
		idle();
		return controller;
	}

	private static void idle() {
		// idleFor advances the main looper's clock by one second and runs what falls due, so work
		// posted with a delay of up to a second also runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void tap(Activity activity, int id, int position) {
		AdapterView<?> strip = activity.findViewById(id);
		// The strip's selected view is passed as the clicked view, and the position doubles as the
		// item id.
		strip.performItemClick(strip.getSelectedView(), position, position);
		idle();
	}

	private static int centre(Bitmap b) {
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	private static Bitmap preview(Activity activity) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
	}

	/** The centre of the texture asset name, SCREEN-blended over the gray photo at intensity percent. */
	private static int screened(Activity activity, String name, int percent) throws Exception {
		Bitmap texture;
		try (InputStream in = activity.getAssets().open("Texture/" + name)) {
			texture = BitmapFactory.decodeStream(in);
		}
		int t = centre(texture);
		int[] c = {Color.red(t), Color.green(t), Color.blue(t)};
		for (int i = 0; i < 3; i++) {
			// SCREEN blend per channel: a white texture channel gives 255; a black one gives 255 -
			// 255*191/255 = 64, the gray itself.
			int screen = 255 - (255 - c[i]) * (255 - GRAY) / 255;
			// Moves the gray toward the screened value by percent, first turned into a 0-255
			// weight by integer division: at 50 the weight is 127, so a screened 255 gives 64 +
			// 191*127/255 = 64 + 95 = 159; at 100 the weight is 255 and the screened value is
			// kept.
			c[i] = GRAY + (screen - GRAY) * (255 * percent / 100) / 255;
		}
		return Color.rgb(c[0], c[1], c[2]);
	}

	private static void assertColour(int expected, int actual) {
		String message = Integer.toHexString(expected) + " vs " + Integer.toHexString(actual);
		// Each channel may differ by at most 7; a difference of 8 fails.
		assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) < 8);
		assertTrue(message, Math.abs(Color.green(expected) - Color.green(actual)) < 8);
		assertTrue(message, Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
	}

	@Test
	public void opensThePictureWithTheCategoryStrip() {
		ViewActivity activity = start(photo).get();
		assertEquals(Color.rgb(GRAY, GRAY, GRAY), centre(preview(activity)));
		AdapterView<?> strip = activity.findViewById(R.id.actionView);
		assertEquals(9, strip.getAdapter().getCount());
		assertTrue(strip.isShown());
		assertEquals(View.GONE, activity.findViewById(R.id.panelThumb).getVisibility());

		// A SEND with the picture as its stream, or a "uri" extra, opens it too.
		Uri uri = Uri.fromFile(photo);
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri);
		Intent extra = new Intent().putExtra("uri", uri.toString());
		for (Intent intent : new Intent[] {send, extra}) {
			activity = Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
			assertEquals(Color.rgb(GRAY, GRAY, GRAY), centre(preview(activity)));
		}
	}

	@Test
	public void aFileThatIsNoPictureEndsInTheMessage() throws Exception {
		File text = tmp.newFile("note.jpg");
		try (FileOutputStream out = new FileOutputStream(text)) {
			out.write("not a picture".getBytes());
		}
		start(text);
		assertEquals("Problem to load image file!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTextureTapBlendsItOverThePicture() throws Exception {
		ViewActivity activity = start(photo).get();
		// Category 1 opens the texture panel at the panel_height dimension with a five-item
		// texture strip; its first two thumbnails must be opaque and differ, so they show
		// different textures.
		tap(activity, R.id.actionView, 1);
		View panel = activity.findViewById(R.id.panelThumb);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals((int) activity.getResources().getDimension(R.dimen.panel_height), panel.getLayoutParams().height);
		AdapterView<?> textures = activity.findViewById(R.id.thumbnailsView);
		assertEquals(5, textures.getAdapter().getCount());
		int first = centre(((BitmapDrawable) ((ImageView) textures.getChildAt(0).findViewById(R.id.thumb)).getDrawable()).getBitmap());
		int second = centre(((BitmapDrawable) ((ImageView) textures.getChildAt(1).findViewById(R.id.thumb)).getDrawable()).getBitmap());
		assertTrue(first != second && Color.alpha(first) == 255);

		tap(activity, R.id.thumbnailsView, 2);
		// Texture 2 of this category is the flowerbokeh 013 asset, blended at full strength since
		// no intensity was picked.
		assertColour(screened(activity, "flowerbokeh 013.jpg", 100), centre(preview(activity)));

		activity.findViewById(R.id.imageView).performClick();
		idle();
		assertEquals(0, panel.getLayoutParams().height);
	}

	@Test
	public void anIntensityChoiceRedrawsAtThatStrength() throws Exception {
		ViewActivity activity = start(photo).get();
		// choice5 starts selected, and with it the save test expects full strength, so here it
		// means 100 percent; picking choice1 deselects it and redraws at 50 percent.
		assertTrue(activity.findViewById(R.id.choice5).isSelected());
		tap(activity, R.id.actionView, 0);
		tap(activity, R.id.thumbnailsView, 0);
		activity.findViewById(R.id.choice1).performClick();
		assertTrue(activity.findViewById(R.id.choice1).isSelected());
		assertFalse(activity.findViewById(R.id.choice5).isSelected());
		assertColour(screened(activity, "bokeh1_3.jpg", 50), centre(preview(activity)));
	}

	@Test
	public void saveFromTheSizeMenuWritesAndRegistersThePicture() throws Exception {
		ViewActivity activity = start(photo).get();
		tap(activity, R.id.actionView, 0);
		tap(activity, R.id.thumbnailsView, 0);
		activity.findViewById(R.id.barSave).performClick();
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The first entry of the save-size menu is the 256 size; picking it writes one JPEG named
		// by digit groups, 256 wide, and registers its path in the provider's first row.
		assertEquals("Small (256)", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		idle();

		File[] saved = new File(tmp.getRoot(), "XnLight").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.jpg"));
		Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals(256, picture.getWidth());
		assertColour(screened(activity, "bokeh1_3.jpg", 100), centre(picture));
		assertEquals(saved[0].getPath(), media.rows.get(0).getAsString("_data"));
		assertEquals(saved[0].getPath() + " saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSavesThenOpensTheShareScreenOnTheNewPicture() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("output_size", "1").putString("format", "1").commit();
		ViewActivity activity = start(photo).get();
		activity.findViewById(R.id.barShare).performClick();
		idle();
		File[] saved = new File(tmp.getRoot(), "XnLight").listFiles();
		assertTrue(saved[0].getName().endsWith(".png"));
		assertEquals(512, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());

		// The share screen is started for a result, with the new picture's uri as a string extra
		// that ImageTools.loadBitmap must be able to read.
		Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		Uri uri = Uri.parse(share.getStringExtra("uri"));
		assertNotNull(ImageTools.loadBitmap(activity, uri, -1, -1));

		// Home on the share screen closes this one too.
		shadowOf(activity).receiveResult(share, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aCropResultReloadsThePictureCropped() {
		ViewActivity activity = start(photo).get();
		int width = preview(activity).getWidth();
		int height = preview(activity).getHeight();
		// The crop is given in fractions of the picture: half the width and a quarter of the
		// height from the top-left corner.
		Intent data = new Intent().putExtra("data", new RectF(0f, 0f, 0.5f, 0.25f));
		// Delivered directly with request code 5 and RESULT_OK, as a crop screen would return it;
		// the preview changes without idling.
		activity.onActivityResult(5, Activity.RESULT_OK, data);
		assertEquals(width / 2, preview(activity).getWidth(), 1);
		assertEquals(height / 4, preview(activity).getHeight(), 1);

		// A save afterwards keeps the crop: half the width and a quarter of the height of 256x192.
		activity.findViewById(R.id.barSave).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		File saved = new File(tmp.getRoot(), "XnLight").listFiles()[0];
		Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
		// The 400x300 photo at the 256 size is 256 by 300*256/400 = 192.
		assertEquals(128, picture.getWidth());
		assertEquals(48, picture.getHeight());
	}

	@Test
	public void rotationKeepsTheTextureAndIntensity() throws Exception {
		ActivityController<ViewActivity> controller = start(photo);
		ViewActivity activity = controller.get();
		tap(activity, R.id.actionView, 3);
		// Category 3, texture 1 is the starbokeh 004 asset; choice2 means 70 percent, a weight of
		// 255*70/100 = 178 by integer division.
		tap(activity, R.id.thumbnailsView, 1);
		activity.findViewById(R.id.choice2).performClick();
		// recreate rebuilds the activity as a configuration change would; idle lets the new one
		// redraw before the selection and colour, which must both survive, are checked.
		activity = controller.recreate().get();
		idle();
		assertTrue(activity.findViewById(R.id.choice2).isSelected());
		assertColour(screened(activity, "starbokeh 004.jpg", 70), centre(preview(activity)));
	}
}
