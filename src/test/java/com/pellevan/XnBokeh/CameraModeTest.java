package com.pellevan.XnBokeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CameraModeTest {
	@Before
	public void setUp() {
		Launcher.setUpHost();
	}

	private static ViewActivity start() {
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
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		activity.findViewById(R.id.img_switch_camera).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		activity.findViewById(R.id.img_switch_camera).performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		// GPUImage's save waits for a GL thread that does not draw here: its task is held back.
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		activity.findViewById(R.id.take_camera).performClick();
		File[] raw = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "XnLight").listFiles();
		assertTrue(raw[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, ((GLSurfaceView) activity.findViewById(R.id.surfaceView)).getRenderMode());
		assertEquals(1, held.size());
	}

	@Test
	public void withOneCameraTheSwitchIsHidden() {
		ShadowCamera.clearCameraInfo();
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ViewActivity activity = start();
		CameraHelper helper = new CameraHelper(activity);
		assertTrue(helper.hasBackCamera());
		assertFalse(helper.hasFrontCamera());
		assertEquals(View.GONE, activity.findViewById(R.id.img_switch_camera).getVisibility());
	}

	@Test
	public void displayOrientationFollowsTheRotationAndTheFacing() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CameraHelper helper = new CameraHelper(activity);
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
