package com.pellevan.XnBokeh;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the GL renderer under Robolectric, where OpenGL never draws: GPUImage's one GL step
 * that its save needs hands the picture back unfiltered. The rest of GPUImage runs as it is.
 * Registered in robolectric.properties.
 */
@Implements(GPUImage.class)
public class GPUImageRendererStandIn {
	@Implementation
	public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
		return bitmap;
	}
}
