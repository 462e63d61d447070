/*
 * Drives ViewActivity in camera mode on Robolectric, with Launcher.setUpHost giving a back camera
 * 0 at 90 degrees and a front camera 1 at 270. Each test starts the activity and idles the main
 * looper so posted work finishes. It then clicks the shoot or switch button and checks the views,
 * the camera the shadow last opened, files under Pictures/XnLight and the next started activity.
 * Private fields are read or replaced by reflection to reach the open camera and to make opening
 * fail.
 */
package com.pellevan.XnBokeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraModeTest {
	@Before
	public void setUp() {
		Launcher.setUpHost();
	}

	private static ViewActivity start() {
		// setup runs create, start, resume and visible; the idle then drains what those steps
		// posted.
		ViewActivity activity = Robolectric.buildActivity(ViewActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void withoutAPictureThePreviewRunsOnTheCameraAndSwitches() {
		ViewActivity activity = start();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.surfaceView).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.barSave).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.barShare).getVisibility());
		assertTrue(activity.findViewById(R.id.take_camera).isShown());
		// A fresh start opens camera 0, the back one.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		// Each switch click reopens the other camera: 0 to 1, then back to 0.
		activity.findViewById(R.id.img_switch_camera).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		activity.findViewById(R.id.img_switch_camera).performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		activity.findViewById(R.id.take_camera).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The shot must be the only file in Pictures/XnLight, named with digits plus .jpg.
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "XnLight").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("\\d+\\.jpg"));
		// After shooting, the preview renders continuously again.
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, ((GLSurfaceView) activity.findViewById(R.id.surfaceView)).getRenderMode());
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		// The share intent carries the saved picture's URI as a string extra, which is read back
		// at full size (-1, -1).
		Bitmap picture = ImageTools.loadBitmap(activity, Uri.parse(share.getStringExtra("uri")), -1, -1);
		// The largest supported size that fits the 320x470 display, turned to the camera's way.
		assertEquals("320x240", picture.getWidth() + "x" + picture.getHeight());
	}

	/**
	 * Reads a private field declared on owner's own class (getDeclaredField does not search
	 * superclasses); used to reach mCamera and then its mCameraInstance.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void aShotThatCanNotBeWrittenSavesNothingAndThePreviewRunsAgain() throws Exception {
		ViewActivity activity = start();
		// Directories stand where the raw capture of the next seconds would be written.
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "XnLight");
		long now = new Date().getTime();
		for (int second = 0; second < 30; second++)
			new File(folder, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(now + second * 1000L)) + ".jpg").mkdirs();

		activity.findViewById(R.id.take_camera).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Every entry stays a directory, so nothing was written, no share screen starts, and both
		// the render mode and the camera preview are running again.
		for (File file : folder.listFiles())
			assertTrue(file.getName(), file.isDirectory());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, ((GLSurfaceView) activity.findViewById(R.id.surfaceView)).getRenderMode());
		assertTrue(shadowOf((Camera) field(field(activity, "mCamera"), "mCameraInstance")).isPreviewing());
	}

	@Test
	public void aCameraThatFailsToOpenLeavesTheScreenUpAndShootDoesNothing() throws Exception {
		ActivityController<ViewActivity> controller = Robolectric.buildActivity(ViewActivity.class, new Intent(Intent.ACTION_MAIN)).create();
		ViewActivity activity = controller.get();
		// The helper is swapped after create and before start, so the open on resume throws.
		Field helper = ViewActivity.class.getDeclaredField("mCameraHelper");
		helper.setAccessible(true);
		helper.set(activity, new CameraHelper(activity) {
			@Override
			public Camera openCamera(int id) {
				throw new RuntimeException("Fail to connect to camera service");
			}
		});
		controller.start().resume().visible();
		activity.findViewById(R.id.take_camera).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With no camera open, the shoot click starts no activity.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		// Once the camera is free again, the next resume opens it.
		helper.set(activity, new CameraHelper(activity));
		// The pause and resume pass opens the camera through the real helper.
		controller.pause().resume();
		assertTrue(field(field(activity, "mCamera"), "mCameraInstance") != null);
		controller.pause().stop().destroy();
	}

	@Test
	public void withOneCameraTheSwitchIsHidden() {
		// Only one back camera is registered, replacing the two from setUp, before the activity
		// starts.
		ShadowCamera.clearCameraInfo();
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ViewActivity activity = start();
		CameraHelper helper = new CameraHelper(activity);
		assertTrue(helper.hasBackCamera());
		assertFalse(helper.hasFrontCamera());
		// With no front camera the switch button is gone.
		assertEquals(View.GONE, activity.findViewById(R.id.img_switch_camera).getVisibility());
	}

	@Test
	public void displayOrientationFollowsTheRotationAndTheFacing() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CameraHelper helper = new CameraHelper(activity);
		// Expected values follow getCameraDisplayOrientation with back orientation 90 and front
		// 270: at ROTATION_180 back gives (90-180+360)%360 = 270 and front gives (270+180)%360 =
		// 90; at ROTATION_90 both give 0.
		int[] rotations = {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
		int[] back = {90, 0, 270, 180};
		int[] front = {270, 0, 90, 180};
		for (int i = 0; i < 4; i++) {
			shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotations[i]);
			assertEquals(back[i], helper.getCameraDisplayOrientation(activity, 0));
			assertEquals(front[i], helper.getCameraDisplayOrientation(activity, 1));
		}
	}
}
