package com.pellevan.XnBokeh;

import android.net.Uri;

/**
 * A saved picture: its content URI and, where known, its file path.
 */
public class MyUri {
	private Uri mUri;
	private String mPath;

	public MyUri(Uri uri, String path) {
		mUri = uri;
		mPath = path;
	}

	public MyUri(Uri uri) {
		this(uri, null);
	}

	public Uri uri() {
		return mUri;
	}

	@Override
	public String toString() {
		return mPath != null ? mPath : String.valueOf(mUri);
	}
}
