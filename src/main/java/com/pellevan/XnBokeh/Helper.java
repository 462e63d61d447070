/*
 * Shows a message as a long toast in the given context.
 */
package com.pellevan.XnBokeh;

import android.content.Context;
import android.widget.Toast;

public class Helper {
	public static void showMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
