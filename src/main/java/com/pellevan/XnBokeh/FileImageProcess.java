package com.pellevan.XnBokeh;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.widget.ImageView.ScaleType;

import java.io.InputStream;

/**
 * An ImageProcess over the files mList of the asset folder mBaseFolder. With mFirstIsNull, entry 0
 * is "no picture" and entry i is the file mList[i-1].
 */
public class FileImageProcess implements ImageProcess {
	protected AssetManager mAssets;
	protected Context mContext = null;
	protected String mBaseFolder = "";
	protected String[] mList = new String[0];
	protected boolean mFirstIsNull = false;

	FileImageProcess(AssetManager assets) {
		mAssets = assets;
	}

	FileImageProcess(AssetManager assets, Context context) {
		mAssets = assets;
		mContext = context;
	}

	private String fileName(int index) {
		int i = mFirstIsNull ? index - 1 : index;
		return (i < 0 || i >= mList.length) ? null : mList[i];
	}

	public int count() {
		return mList.length + (mFirstIsNull ? 1 : 0);
	}

	public String getLabel(int index) {
		String name = fileName(index);
		return name == null ? "" : name;
	}

	/**
	 * Decodes the entry's file at its own size; null for "no picture" or a file that can't be read.
	 */
	public Bitmap loadBitmap(int index) {
		String name = fileName(index);
		if (name == null)
			return null;
		InputStream in = null;
		try {
			in = mAssets.open(mBaseFolder + "/" + name);
			return ImageTools.loadBitmap(in, -1, -1);
		} catch (Exception e) {
			return null;
		} finally {
			Util.closeSilently(in);
		}
	}

	public Bitmap processThumbnail(int index, Bitmap bitmap) {
		Bitmap picture = loadBitmap(index);
		if (picture == null)
			return null;
		Bitmap thumb = ImageTools.scaleImage(picture, bitmap.getWidth(), bitmap.getHeight(), ScaleType.CENTER_CROP);
		picture.recycle();
		return thumb;
	}
}
