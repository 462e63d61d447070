/*
 * Texture process whose asset list is one of several fixed groups of file names in "Texture",
 * picked by a group index, and whose thumbnails are clipped to rounded rectangles. The base
 * constructor calls init before mIndex is assigned. Each constructor therefore sets mIndex and
 * then calls init again to select the right group.
 */
package com.pellevan.XnBokeh;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class TextureProcess extends TextureBaseProcess {
	/**
	 * Group selector: 0 to 7 pick a named list, and any other value, including a negative one,
	 * falls to the last list.
	 */
	private int mIndex = 0;
	TextureProcess(int index, AssetManager assets) {
		super(assets);
		mIndex = index;
		mFirstIsNull = false;
		// init first runs from TextureBaseProcess's constructor while mIndex is still 0 and loads
		// group 0; this second call, made after mIndex is set, replaces it. With index 3, the
		// bokeh1 list is loaded first and then the star list.
		init();
	}
	
	TextureProcess(int index, AssetManager assets, Context context) {
		super(assets, context);
		mIndex = index;
		mFirstIsNull = false;
		init();
	}
	
	protected void init() {
		mBaseFolder = "Texture";
        if (mIndex==0) {
            mList = new String[] {
                    "bokeh1_3.jpg",
                    "bokeh1_9.jpg",
                    "bokeh1_13.jpg",
                    "bokeh1_18.jpg",
                    "bokeh1_20.jpg",
                    "bokeh1_25.jpg",
                };
        } else if (mIndex==1) {
            mList = new String[] {
                    "flowerbokeh 001.jpg",
                    "flowerbokeh 007.jpg",
                    "flowerbokeh 013.jpg",
                    "flowerbokeh 014.jpg",
                    "flowerbokeh 015.jpg"
                };
        }  else if (mIndex==2) {
            mList = new String[] {
                    "heartbokeh 001.jpg",
                    "heartbokeh 006.jpg",
                    "heartbokeh 011.jpg",
                    "heartbokeh 012.jpg",
                    "heartbokeh 016.jpg",
                    "heartbokeh 018.jpg"
                };
        }  else if (mIndex==3) {
            mList = new String[] {
                    "starbokeh 003.jpg",
                    "starbokeh 004.jpg",
                    "starbokeh 008.jpg",
                    "starbokeh 013.jpg",
                    "starbokeh 019.jpg"
                };
        }  else if (mIndex==4) {
            mList = new String[] {
                    "bokeh3 007.jpg",
                    "bokeh3 009.jpg",
                    "bokeh3 014.jpg",
                    "bokeh3 017.jpg",
                    "bokeh3 035.jpg",
                    "bokeh3 038.jpg",
                };
        }  else if (mIndex==5) {
            mList = new String[] {
                    "Bokeh-2.jpg",
                    "Bokeh-4.jpg",
                    "Frosted Glass Bokeh.jpg",
                    "Polaroid-4-bokeh.jpg",
                };
        } else if (mIndex==6) {
            mList = new String[] {
            		"Light Leak (4).jpg",
            		"Light Leak (25).jpg",
            		"Light Leak (49).jpg",
            		"Light Leak (52).jpg",
            		"Light Leak (54).jpg",
            		"Light Leak (55).jpg",
            		"Light Leak (56).jpg",
            		"Light Leak (60).jpg",
            };
        } else if (mIndex==7) {
            mList = new String[] {
            		"Image5.jpg",
            		"Image9.jpg",
            		"Image11.jpg",
            		"Image19.jpg",
            		"Image2.jpg",
            		"LT04.jpg",
            		"lightstream.jpg",
            		"ib4.jpg",
            };        	
        } else {
        	mList = new String[] {
        			"box5.jpg",
        			"W09_1570.jpg",
        			"W09_1576.jpg",
        			"W09_1577.jpg",
        			"W09_1580.jpg",
        	};
        }
	}
	
	protected boolean onlyInPro(int index) {
		return false;
	}
	
	@Override
	public Bitmap processThumbnail(int index, Bitmap bitmap) {
		Bitmap newBitmap = super.processThumbnail(index, bitmap);
        if (newBitmap!=null) {
			// Clip the thumbnail to a rounded rectangle
			Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			// Only this colour's alpha matters, because SRC_IN later takes the colour from the
			// thumbnail.
			final int color = 0xFF424242;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			final RectF rectF = new RectF(rect);
			// The corner radius is width/16 with integer division and never below 16: width 200
			// gives 12, which is raised to 16, and width 320 gives 20.
			float co = bitmap.getWidth()/16; 
			final float roundPx = co<16 ? 16 : co ;

			paint.setAntiAlias(true);
			// Clears to transparent so pixels outside the rounded rect stay transparent after
			// SRC_IN.
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			// SRC_IN draws thumbnail pixels only where the rounded rect was painted.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(newBitmap, rect, rect, paint);
            // The unclipped intermediate is recycled and replaced by the clipped copy.
            newBitmap.recycle();
            newBitmap = output;
        }
		return newBitmap;
	}

}
