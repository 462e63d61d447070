/*
 * Asset-backed image process that reads from the "Texture" folder and lets items be marked
 * pro-only. A pro-only item gets a badge on its thumbnail and loads no full bitmap. Here onlyInPro
 * returns false for every index.
 */
package com.pellevan.XnBokeh;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class TextureBaseProcess extends FileImageProcess {
	TextureBaseProcess(AssetManager assets) {
		super(assets);
		init();
	}
	
	TextureBaseProcess(AssetManager assets, Context context) {
		super(assets, context);
		init();
	}
	
	protected void init() {
		mBaseFolder = "Texture";
	}
	
	protected boolean onlyInPro(int index) {
		return false;
	}
	
	@Override
	public Bitmap processThumbnail(int index, Bitmap bitmap) {
		Bitmap newBitmap = super.processThumbnail(index, bitmap);
        if (onlyInPro(index) && newBitmap!=null) {
            // Overlay the "pro" badge on thumbnails of pro-only items
            try {
				Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.pro);
		        Canvas canvas = new Canvas(newBitmap);
		        Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);
				// The badge fills the bottom-right square whose side is the shorter edge; a 120x80
				// thumbnail gives osize 80 and the rect (40,0,120,80).
				int osize = Math.min(newBitmap.getWidth(), newBitmap.getHeight());
				Rect drect = new Rect(newBitmap.getWidth()-osize,newBitmap.getHeight()-osize,newBitmap.getWidth(),newBitmap.getHeight());
				canvas.drawBitmap(icon, null, drect, paint); 
	        } catch (Exception ex) {
	        }
        }
		return newBitmap;
	}
	
	@Override
	public Bitmap loadBitmap(int index) {
		// A pro-only index loads nothing and returns null.
		return onlyInPro(index) ? null : super.loadBitmap(index);
	}

}
