package com.pellevan.XnBokeh;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.view.Surface;

/**
 * The device's cameras, over android.hardware.Camera.
 */
public class CameraHelper {
	public static class CameraInfo2 {
		public int facing;
		public int orientation;
	}

	public CameraHelper(Activity activity) {
	}

	public int getNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}

	public Camera openCamera(int id) {
		return Camera.open(id);
	}

	public boolean hasFrontCamera() {
		return hasCamera(CameraInfo.CAMERA_FACING_FRONT);
	}

	public boolean hasBackCamera() {
		return hasCamera(CameraInfo.CAMERA_FACING_BACK);
	}

	private boolean hasCamera(int facing) {
		CameraInfo2 info = new CameraInfo2();
		for (int id = 0; id < getNumberOfCameras(); id++) {
			getCameraInfo(id, info);
			if (info.facing == facing)
				return true;
		}
		return false;
	}

	public void getCameraInfo(int id, CameraInfo2 info) {
		CameraInfo cameraInfo = new CameraInfo();
		Camera.getCameraInfo(id, cameraInfo);
		info.facing = cameraInfo.facing;
		info.orientation = cameraInfo.orientation;
	}

	/**
	 * Degrees to turn camera id's frames clockwise to stand upright on the display as it is rotated
	 * now. The front camera turns the other way; its mirroring is left to the caller.
	 */
	public int getCameraDisplayOrientation(Activity activity, int id) {
		int degrees;
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
			default: degrees = 0;
		}
		CameraInfo2 info = new CameraInfo2();
		getCameraInfo(id, info);
		if (info.facing == CameraInfo.CAMERA_FACING_FRONT)
			return (info.orientation + degrees) % 360;
		return (info.orientation - degrees + 360) % 360;
	}
}
