package com.pellevan.XnBokeh;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.widget.ImageView.ScaleType;

import java.io.InputStream;

/**
 * Bitmap loading, scaling and cropping.
 */
public class ImageTools {
	//--------------------------------------------------------------------------------------------------------------------
	/**
	 * Loads the picture at uri through the content resolver, fitted within width by height (-1: no
	 * bound on that side). Null when it can't be read or is no picture.
	 */
	public static Bitmap loadBitmap(Context context, Uri uri, int width, int height) {
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			return loadBitmap(in, width, height);
		} catch (Exception e) {
			return null;
		} finally {
			Util.closeSilently(in);
		}
	}
	//--------------------------------------------------------------------------------------------------------------------
	public static Bitmap loadBitmap(InputStream in, int width, int height) {
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		if (bitmap == null)
			return null;
		float scale = -1;
		if (width > 0)
			scale = (float) width / bitmap.getWidth();
		if (height > 0 && (scale < 0 || (float) height / bitmap.getHeight() < scale))
			scale = (float) height / bitmap.getHeight();
		if (scale < 0 || scale == 1)
			return bitmap;
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
		if (scaled != bitmap)
			bitmap.recycle();
		return scaled;
	}
	//--------------------------------------------------------------------------------------------------------------------
	/**
	 * A new width by height bitmap of source, scaled to cover it and centred (CENTER_CROP, the one
	 * type the app uses).
	 */
	public static Bitmap scaleImage(Bitmap source, int width, int height, ScaleType type) {
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
		float w = source.getWidth() * scale;
		float h = source.getHeight() * scale;
		RectF dst = new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
		new Canvas(result).drawBitmap(source, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}
	//--------------------------------------------------------------------------------------------------------------------
	/**
	 * The part of source that crop gives in fractions of its size (0..1), or null when source is
	 * null or the part is empty. With recycleSource, source is recycled once cropped.
	 */
	public static Bitmap cropImage(Bitmap source, RectF crop, boolean recycleSource) {
		if (source == null)
			return null;
		Rect r = new Rect(Math.round(Math.max(0, crop.left) * source.getWidth()),
				Math.round(Math.max(0, crop.top) * source.getHeight()),
				Math.round(Math.min(1, crop.right) * source.getWidth()),
				Math.round(Math.min(1, crop.bottom) * source.getHeight()));
		if (r.width() <= 0 || r.height() <= 0)
			return null;
		Bitmap result = Bitmap.createBitmap(source, r.left, r.top, r.width(), r.height());
		if (recycleSource && result != source)
			source.recycle();
		return result;
	}
	//--------------------------------------------------------------------------------------------------------------------
	/**
	 * A mutable ARGB_8888 copy of bitmap, which is recycled.
	 */
	public static Bitmap convertToMutable(Bitmap bitmap) {
		Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		bitmap.recycle();
		return result;
	}
	//--------------------------------------------------------------------------------------------------------------------
}
