package com.pellevan.XnBokeh;

import android.graphics.Bitmap;

/**
 * A list of entries that ThumbActionView shows, one thumbnail and label each.
 */
public interface ImageProcess {
	public int count();
	public String getLabel(int index);
	/**
	 * The thumbnail of entry index at the size of bitmap, or null when the entry has none.
	 */
	public Bitmap processThumbnail(int index, Bitmap bitmap);
}
