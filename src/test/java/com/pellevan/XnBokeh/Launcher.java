/*
 * setUpHost prepares the shadows every test class here relies on and returns the registered media
 * provider. start calls it, builds the intent, runs the activity to visible and idles the main
 * looper before drawing the decor view into a PNG. printVisibleIds walks the view tree depth
 * first, stopping at any view that is not shown.
 */
package com.pellevan.XnBokeh;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: ViewActivity on Robolectric, on the picture file named by -Dpicture=FILE (a VIEW
 * intent with its file: URI), or in camera mode without it. Writes the screen to -Dshot (default
 * target/screen.png) and prints its path, the latest toast and the ids of the visible views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	/**
	 * The host's part: background tasks run at once, the media provider, OpenGL ES 2 and a back
	 * and a front camera.
	 */
	public static MediaStoreStandIn setUpHost() {
		// Background tasks run inline on the calling thread, so their results exist once the main
		// looper is idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Application app = RuntimeEnvironment.getApplication();
		ConfigurationInfo gl = new ConfigurationInfo();
		// reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 reports 2.0.
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// Camera 0 faces back at 90 degrees and camera 1 faces front at 270, the values the
			// orientation test traces.
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			info.orientation = id == 0 ? 90 : 270;
			ShadowCamera.addCameraInfo(id, info);
			// Each camera is opened once only to mark auto focus as supported, then released so
			// the app can open it.
			Camera camera = Camera.open(id);
			shadowOf(camera.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
			camera.release();
		}
		return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	@Test
	public void start() throws Exception {
		setUpHost();
		// An empty picture property keeps the plain intent, which starts camera mode.
		String picture = System.getProperty("picture", "");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewActivity.class);
		if (!picture.isEmpty())
			intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(new File(picture)));
		ViewActivity activity = Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		// The decor view has its size after setup, so the bitmap matches the screen.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File png = new File(System.getProperty("shot", "target/screen.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		printVisibleIds(screen);
	}

	private static void printVisibleIds(View view) {
		// A hidden view's children are hidden too, so the walk stops there.
		if (!view.isShown())
			return;
		if (view.getId() != View.NO_ID && view.getId() > 0x7f000000)
			System.out.println("visible: " + view.getResources().getResourceEntryName(view.getId()));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printVisibleIds(((ViewGroup) view).getChildAt(i));
	}
}
