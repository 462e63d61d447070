package com.pellevan.XnBokeh;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * The category strip: entry i is texture group i of TextureProcess, shown as the picture handed in
 * with the group's first texture SCREEN-blended over it.
 */
public class CategoryProcess implements ImageProcess {
	private static final String[] LABELS = {
		"Bokeh", "Flowers", "Hearts", "Stars", "Bokeh 2", "Glass", "Leaks", "Streams", "Lights"
	};
	private AssetManager mAssets;
	private Context mContext;

	CategoryProcess(AssetManager assets, Context context) {
		mAssets = assets;
		mContext = context;
	}

	public int count() {
		return LABELS.length;
	}

	public String getLabel(int index) {
		return LABELS[index];
	}

	public Bitmap processThumbnail(int index, Bitmap bitmap) {
		Bitmap texture = new TextureProcess(index, mAssets, mContext).processThumbnail(0, bitmap);
		if (texture == null)
			return null;
		// A copy, because the strip hands the same bitmap to every entry.
		Bitmap thumb = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
		new Canvas(thumb).drawBitmap(texture, 0, 0, paint);
		texture.recycle();
		return thumb;
	}
}
