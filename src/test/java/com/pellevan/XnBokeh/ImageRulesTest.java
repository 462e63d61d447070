/*
 * Checks ImageTools and the asset-backed thumbnail lists against pictures whose content is known.
 * halves builds a 200x100 bitmap, red on the left and blue on the right, and load round-trips it
 * through PNG into ImageTools.loadBitmap with the given bounds. Each test traces sizes and sample
 * pixels through the scaling, cropping and blending rules, with small tolerances where filtering
 * or JPEG decoding shifts colours.
 */
package com.pellevan.XnBokeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.widget.ImageView.ScaleType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** 200x100: red left half, blue right half. */
	private static Bitmap halves() {
		Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		for (int x = 100; x < 200; x++)
			for (int y = 0; y < 100; y++)
				b.setPixel(x, y, Color.BLUE);
		return b;
	}

	private static Bitmap load(int width, int height) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		halves().compress(Bitmap.CompressFormat.PNG, 100, png);
		return ImageTools.loadBitmap(new ByteArrayInputStream(png.toByteArray()), width, height);
	}

	@Test
	public void loadingFitsWithinTheBoundsThatAreGiven() {
		// Traced for 200x100: width 50 gives scale 0.25, so 50x25; bounds 50 by 10 take the
		// smaller scale 0.1, so 20x10; height 200 alone scales up by 2 to 400; bytes that are no
		// picture decode to null.
		assertEquals(200, load(-1, -1).getWidth());
		Bitmap wide = load(50, -1);
		assertEquals(50, wide.getWidth());
		assertEquals(25, wide.getHeight());
		Bitmap boxed = load(50, 10);
		assertEquals(20, boxed.getWidth());
		assertEquals(10, boxed.getHeight());
		assertEquals(400, load(-1, 200).getWidth());
		assertNull(ImageTools.loadBitmap(new ByteArrayInputStream("text".getBytes()), -1, -1));
	}

	@Test
	public void cropTakesFractionsAndRefusesEmptyParts() {
		Bitmap source = halves();
		// Fractions 0.5..1 by 0..0.5 give the rectangle 100,0 to 200,50, a 100x50 piece whose
		// first pixel is blue.
		Bitmap right = ImageTools.cropImage(source, new RectF(0.5f, 0f, 1f, 0.5f), false);
		assertEquals(100, right.getWidth());
		assertEquals(50, right.getHeight());
		assertEquals(Color.BLUE, right.getPixel(0, 0));
		// Equal left and right give width 0, so null comes back before any recycling, leaving
		// source usable for the last crop, which recycles it.
		assertNull(ImageTools.cropImage(source, new RectF(0.5f, 0.5f, 0.5f, 1f), true));
		assertNull(ImageTools.cropImage(null, new RectF(0f, 0f, 1f, 1f), true));
		ImageTools.cropImage(source, new RectF(0f, 0f, 0.5f, 1f), true);
		assertTrue(source.isRecycled());
	}

	@Test
	public void centreCropCoversTheSizeAndKeepsTheMiddle() {
		// Scale max(50/200, 50/100) = 0.5 gives 100x50 drawn from x = -25, so thumbnail x 5
		// samples source x 60 (red) and x 45 samples 140 (blue).
		Bitmap square = ImageTools.scaleImage(halves(), 50, 50, ScaleType.CENTER_CROP);
		assertEquals(50, square.getHeight());
		assertEquals(Color.RED, square.getPixel(5, 25));
		assertEquals(Color.BLUE, square.getPixel(45, 25));
	}

	@Test
	public void theFirstEntryCanStandForNoPicture() {
		FileImageProcess files = new FileImageProcess(context.getAssets());
		files.mBaseFolder = "Texture";
		files.mList = new String[] {"box5.jpg", "ib4.jpg"};
		assertEquals(2, files.count());
		assertEquals("box5.jpg", files.getLabel(0));
		// With mFirstIsNull, entry 0 has no file, so loading and thumbnailing it give null, and
		// entry 1 is box5.jpg.
		files.mFirstIsNull = true;
		assertEquals(3, files.count());
		assertNull(files.loadBitmap(0));
		assertNull(files.processThumbnail(0, Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565)));
		assertEquals("box5.jpg", files.getLabel(1));
		assertEquals(160, files.loadBitmap(1).getWidth());
		// A name missing from the asset folder makes the open throw, which loadBitmap turns into
		// null.
		files.mList = new String[] {"missing.jpg"};
		assertNull(files.loadBitmap(1));
	}

	@Test
	public void groupsPastTheEighthShareTheLastList() {
		// TextureProcess groups 8, 9 and -1 all start with box5.jpg, while group 7 has its own
		// list.
		for (int group : new int[] {8, 9, -1})
			assertEquals("box5.jpg", new TextureProcess(group, context.getAssets(), context).getLabel(0));
		assertEquals("Image5.jpg", new TextureProcess(7, context.getAssets(), context).getLabel(0));
	}

	@Test
	public void textureThumbnailsHaveRoundCorners() {
		TextureProcess textures = new TextureProcess(0, context.getAssets(), context);
		// At 80x60 the corner pixel is transparent and the centre opaque, its red within 8 of the
		// texture at 80,60.
		Bitmap thumb = textures.processThumbnail(0, Bitmap.createBitmap(80, 60, Bitmap.Config.RGB_565));
		assertEquals(80, thumb.getWidth());
		assertEquals(0, Color.alpha(thumb.getPixel(0, 0)));
		Bitmap texture = textures.loadBitmap(0);
		int expected = texture.getPixel(80, 60);
		int centre = thumb.getPixel(40, 30);
		assertEquals(255, Color.alpha(centre));
		assertTrue(Math.abs(Color.red(expected) - Color.red(centre)) < 8);
	}

	@Test
	public void categoriesLayTheFirstTextureOfEachGroupOverThePicture() {
		// Each category is group i's first texture thumbnail screened over a flat green-128
		// picture; screen never darkens either layer, so each channel of the result is at least
		// that of each layer.
		CategoryProcess categories = new CategoryProcess(context.getAssets(), context);
		assertEquals(9, categories.count());
		Bitmap picture = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(0, 128, 0));
		for (int group = 0; group < 9; group++) {
			int texture = new TextureProcess(group, context.getAssets(), context).processThumbnail(0, picture).getPixel(40, 20);
			Bitmap thumb = categories.processThumbnail(group, picture);
			// Where the texture is black the picture shows; over the disc both add up.
			assertEquals(128, Color.green(thumb.getPixel(75, 20)), 8);
			int both = thumb.getPixel(40, 20);
			assertTrue(Color.red(both) >= Color.red(texture) - 8 && Color.green(both) >= Math.max(128, Color.green(texture)) - 8);
		}
		// The source picture keeps its colour, since each category draws on a copy.
		assertEquals(Color.rgb(0, 128, 0), picture.getPixel(40, 20));
	}
}
