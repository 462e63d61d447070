package com.pellevan.XnBokeh;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the host's media scanner under Robolectric: scanFile registers each path in the
 * media provider through the content resolver and calls back with that row's uri. Registered in
 * robolectric.properties.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn {
	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
			MediaScannerConnection.OnScanCompletedListener callback) {
		for (String path : paths) {
			ContentValues values = new ContentValues();
			values.put(ImageColumns.DATA, path);
			Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			if (callback != null)
				callback.onScanCompleted(path, uri);
		}
	}
}
