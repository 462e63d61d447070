package com.pellevan.XnBokeh;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

/**
 * The category strip: entry i is texture group i of TextureProcess, shown with the group's first
 * texture.
 */
public class CategoryProcess implements ImageProcess {
	private static final String[] LABELS = {
		"Bokeh", "Flowers", "Hearts", "Stars", "Bokeh 2", "Glass", "Leaks", "Streams", "Lights"
	};
	private AssetManager mAssets;
	private Context mContext;

	CategoryProcess(AssetManager ctxt, Context actx) {
		mAssets = ctxt;
		mContext = actx;
	}

	public int count() {
		return LABELS.length;
	}

	public String getLabel(int index) {
		return LABELS[index];
	}

	public Bitmap processThumbnail(int index, Bitmap bitmap) {
		return new TextureProcess(index, mAssets, mContext).processThumbnail(0, bitmap);
	}
}
