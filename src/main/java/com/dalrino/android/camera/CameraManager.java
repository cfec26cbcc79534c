/*
 * Keeps one process-wide holder of the device's android.hardware.Camera. init creates it once and
 * get returns it. openDriver must run before the preview, focus and picture calls, because each of
 * them does nothing while no camera is held. The previewing flag records whether startPreview ran
 * since the last stop, close or picture, and it gates startPreview, stopPreview and
 * requestAutoFocus. isFocusModeSupported may be asked before openDriver, while setFocusMode only
 * changes an already open camera.
 */
package com.dalrino.android.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.dalrino.android.R;

import java.io.IOException;
import java.util.List;

/**
 * Holds the device camera for the capture screen: opens it on the preview surface, runs the
 * preview, focuses and takes the picture.
 */
public final class CameraManager {

	/**
	 * Set by the first init call only and kept for the life of the process.
	 */
	private static CameraManager cameraManager;

	private final Context context;
	private Camera camera;
	private boolean previewing;

	private CameraManager(Context context) {
		this.context = context;
	}

	/**
	 * Creates the singleton on the first call; later calls keep it.
	 */
	public static void init(Context context) {
		// A later call with another context changes nothing, so the first context stays.
		if (cameraManager == null) {
			cameraManager = new CameraManager(context);
		}
	}

	/**
	 * The singleton, or null before init.
	 */
	public static CameraManager get() {
		return cameraManager;
	}

	/**
	 * Opens the camera and shows its preview on the given surface.
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		// A second call while a camera is held does nothing, not even switching to the new
		// surface.
		if (camera == null) {
			camera = Camera.open();
			// Camera.open returns null when the device has no back-facing camera, and that case
			// becomes an IOException for the caller.
			if (camera == null) {
				throw new IOException("No camera");
			}
			camera.setPreviewDisplay(holder);
		}
	}

	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			// Cleared together with the camera so that a later openDriver and startPreview really
			// start the preview again.
			previewing = false;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			camera.stopPreview();
			previewing = false;
		}
	}

	/**
	 * Focuses; when focusing ends the handler gets the given message on success and
	 * R.id.unsuccessful_focus otherwise.
	 */
	public void requestAutoFocus(final Handler handler, final int message) {
		// Outside a running preview no focus starts, and the handler then gets no message at all.
		if (camera != null && previewing) {
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera focusedCamera) {
					handler.sendEmptyMessage(success ? message : R.id.unsuccessful_focus);
				}
			});
		}
	}

	/**
	 * Takes the picture; the device stops the preview for it.
	 */
	public void takePicture(Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (camera != null) {
			camera.takePicture(null, raw, jpeg);
			// Cleared because the picture ends the preview, so a later startPreview is not
			// skipped.
			previewing = false;
		}
	}

	/**
	 * Whether the camera offers the focus mode; opens the camera for the question when it is not
	 * open yet.
	 */
	public boolean isFocusModeSupported(String focusMode) {
		// When no camera is held, one is opened just for this query and released in finally, so
		// the manager's state is left as it was.
		Camera queried = camera != null ? camera : Camera.open();
		if (queried == null) {
			return false;
		}
		try {
			List<String> modes = queried.getParameters().getSupportedFocusModes();
			// A null list of modes counts as unsupported.
			return modes != null && modes.contains(focusMode);
		} finally {
			if (queried != camera) {
				queried.release();
			}
		}
	}

	public void setFocusMode(String focusMode) {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFocusMode(focusMode);
			camera.setParameters(parameters);
		}
	}
}
