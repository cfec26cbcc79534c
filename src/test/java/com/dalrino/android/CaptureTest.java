/*
 * Robolectric tests of the capture screen against a shadowed camera. Each test starts
 * CaptureActivity, feeds the preview surface callbacks by hand, and drives taps, focus results and
 * dialog buttons through the main looper. DeviceCamera replaces Camera.open and takePicture; setUp
 * resets its static fields, and tearDown closes the CameraManager driver so the next test can open
 * the camera again. setUp also marks the capturing help as read, so its dialog appears only in the
 * test that clears the preferences.
 */
package com.dalrino.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.dalrino.android.camera.CameraManager;
import com.dalrino.android.provider.DocumentContract;
import com.dalrino.android.ui.CaptureActivity;
import com.dalrino.android.ui.ImagePrepareActivity;
import com.dalrino.android.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The custom shadow is installed for every test in the class, so every Camera.open, whether called
 * by the app or by a test, goes through DeviceCamera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureTest.DeviceCamera.class)
public class CaptureTest {

	/**
	 * Robolectric's camera, as the device: remembers the camera the app opened, can fail to open,
	 * and answers takePicture like a device without a raw buffer (no raw data, a JPEG of the
	 * picture size).
	 */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * The last camera handed out by open. Tests reach the device shadow through it, so it
		 * stays null until a screen opens the camera.
		 */
		static Camera camera;
		/**
		 * When set, open throws the way a failing camera service would, and the app answers with
		 * its error dialog.
		 */
		static boolean broken;

		/**
		 * The Camera behind this shadow; takePicture reads the configured picture size from it.
		 */
		@RealObject
		private Camera realCamera;

		@Implementation
		protected static Camera open() {
			if (broken) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			// Camera id 0 is opened through ShadowCamera's own open. The result is remembered so
			// focus and preview checks see the same instance the app uses.
			camera = ShadowCamera.open(0);
			return camera;
		}

		@Override
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			// The JPEG takes the picture size the app set on the parameters, so the saved file's
			// dimensions show which size was configured; the tap test expects 1280 by 960.
			Camera.Size size = realCamera.getParameters().getPictureSize();
			Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
			picture.eraseColor(Color.LTGRAY);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
			// Callbacks fire in device order: shutter, then raw, then JPEG. Each is skipped when
			// the app passes null.
			if (shutter != null) {
				shutter.onShutter();
			}
			if (raw != null) {
				// Raw data is null, as on a device that delivers no raw buffer.
				raw.onPictureTaken(null, realCamera);
			}
			if (jpeg != null) {
				jpeg.onPictureTaken(out.toByteArray(), realCamera);
			}
		}
	}

	private AppPreferences prefs;

	@Before
	public void setUp() {
		// ShadowCamera keeps its camera info in static state, so it is cleared before each test
		// together with DeviceCamera's fields.
		ShadowCamera.clearCameraInfo();
		DeviceCamera.camera = null;
		DeviceCamera.broken = false;
		prefs = new AppPreferences(RuntimeEnvironment.getApplication());
		prefs.setReadCapturingHelp();
	}

	@After
	public void tearDown() {
		// The camera singleton outlives a test; the device is released as a paused screen would.
		if (CameraManager.get() != null) {
			CameraManager.get().closeDriver();
		}
	}

	/** Starts the capture screen and lets the device create its preview surface. */
	private CaptureActivity startCapture(Intent intent) {
		// setup runs create, start and resume. The fake surface holder never calls its callbacks
		// on its own, so surfaceCreated is sent to each registered callback here.
		CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
		SurfaceView preview = activity.findViewById(R.id.preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		// Idling the main looper runs whatever surfaceCreated posted. On return, when the camera
		// opened, the preview is running.
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	private CaptureActivity startCapture() {
		return startCapture(new Intent());
	}

	/** The device ends the pending focus. */
	private static void focusEnds(boolean success) {
		// Completes the pending autofocus with the given outcome, then runs whatever the app posts
		// in reply, such as taking the picture or asking for another focus.
		shadowOf(DeviceCamera.camera).invokeAutoFocusCallback(success, DeviceCamera.camera);
		shadowOf(getMainLooper()).idle();
	}

	private static void tap(CaptureActivity activity) {
		// The viewfinder view receives the tap that starts focusing. The looper is idled so the
		// autofocus request exists before the caller checks for it.
		activity.findViewById(R.id.viewfinder_view).performClick();
		shadowOf(getMainLooper()).idle();
	}

	// Job 5: a tap focuses and takes the picture, saved as a JPEG under /Dalrino/, then the
	// prepare screen; its result is passed back.
	@Test
	public void tapSavesCameraPictureAndOpensPrepareScreen() throws Exception {
		CaptureActivity activity = startCapture();
		assertTrue(shadowOf(DeviceCamera.camera).isPreviewing());

		tap(activity);
		focusEnds(true);

		// Exactly one activity is started for result: the prepare screen, with request code 4 and
		// the imageFromCamera flag. The second poll returns null.
		ShadowActivity.IntentForResult prepare = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ImagePrepareActivity.class.getName(), prepare.intent.getComponent().getClassName());
		assertEquals(4, prepare.requestCode);
		assertTrue(prepare.intent.getBooleanExtra("imageFromCamera", false));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// The picture path comes from the intent extra. The file must sit in the Dalrino folder of
		// external storage and begin with the JPEG start marker FF D8.
		File picture = new File(prepare.intent.getStringExtra("imageOriginalFilePath"));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Dalrino"), picture.getParentFile());
		assertTrue(picture.getName().endsWith(".jpg"));
		byte[] jpeg = Files.readAllBytes(picture.toPath());
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// 1280 by 960 is the size DeviceCamera read from the parameters, so the saved file decodes
		// to the camera's JPEG at its original size.
		assertEquals(1280, saved.getWidth());
		assertEquals(960, saved.getHeight());
		// the media scanner is asked to index just the new picture
		assertEquals(List.of(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE + " " + Uri.fromFile(picture)),
			shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.map(broadcast -> broadcast.getAction() + " " + broadcast.getData()).toList());

		// The prepare screen's result is passed on unchanged: receiving RESULT_OK with this insert
		// intent makes the capture screen finish with the same code and the same intent.
		Intent prepared = new Intent(Intent.ACTION_INSERT, DocumentContract.CONTENT_URI);
		shadowOf(activity).receiveResult(prepare.intent, Activity.RESULT_OK, prepared);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(prepared, shadowOf(activity).getResultIntent());
	}

	// A picture that cannot be saved (a file named Dalrino stands where its folder goes) closes the
	// screen instead of opening the prepare screen on a missing file.
	@Test
	public void unsavedPictureClosesScreen() throws Exception {
		// createNewFile returns true only if no Dalrino entry existed yet, so the test starts with
		// a plain file standing where the folder would go.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Dalrino").createNewFile());
		CaptureActivity activity = startCapture();
		tap(activity);
		focusEnds(true);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(activity.isFinishing());
	}

	/** Four failed focus attempts: the first try and three retries. */
	private CaptureActivity failFocusFourTimes() {
		// Each round checks that an autofocus request is pending and then fails it. After the
		// fourth failure no new request appears, which shows the limit of three retries.
		CaptureActivity activity = startCapture();
		tap(activity);
		for (int attempt = 1; attempt <= 4; attempt++) {
			assertTrue(shadowOf(DeviceCamera.camera).hasRequestedAutoFocus());
			focusEnds(false);
		}
		assertFalse(shadowOf(DeviceCamera.camera).hasRequestedAutoFocus());
		return activity;
	}

	@Test
	public void focusRetriesThreeTimesThenPictureOrToastPerSetting() {
		// With the default preference, the picture is taken even though focus never succeeded, so
		// the prepare screen is started.
		CaptureActivity taken = failFocusFourTimes();
		assertNotNull(shadowOf(taken).getNextStartedActivityForResult());
		// The driver is closed by hand so the second screen in the same test can open the camera.
		CameraManager.get().closeDriver();

		// The preference is written under its raw key into the app's shared preferences file. With
		// it set, four failures end in a toast and no picture is taken.
		RuntimeEnvironment.getApplication().getSharedPreferences("dalrino-preferences", 0).edit()
			.putBoolean("take.picture.successful.autofocus.token", true).commit();
		CaptureActivity refused = failFocusFourTimes();
		assertNull(shadowOf(refused).getNextStartedActivityForResult());
		assertEquals(refused.getString(R.string.msg_unsuccessful_focus), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void macroDefaultAndChoiceSetCameraFocusMode() {
		CaptureActivity autoOnly = startCapture();
		// While the camera reports no macro mode, the focus-mode control stays hidden.
		assertEquals(View.GONE, autoOnly.findViewById(R.id.focus_mode).getVisibility());
		CameraManager.get().closeDriver();

		RuntimeEnvironment.getApplication().getSharedPreferences("dalrino-preferences", 0).edit()
			.putBoolean("focus.macro.default.token", true).commit();
		// The test opens the camera itself to add macro to the supported focus modes, then
		// releases it before the screen opens it again. The check below depends on that next open
		// seeing these parameters.
		Camera device = Camera.open();
		shadowOf(device.getParameters()).setSupportedFocusModes("auto", "macro");
		device.release();
		CaptureActivity activity = startCapture();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.focus_mode).getVisibility());
		// The default reaches the camera before any tap on the focus choice
		assertEquals("macro", DeviceCamera.camera.getParameters().getFocusMode());
		// Each focus button click sets the camera's focus mode at once; no tap or looper idle is
		// needed before the check.
		activity.findViewById(R.id.focus_mode_auto).performClick();
		assertEquals("auto", DeviceCamera.camera.getParameters().getFocusMode());
		activity.findViewById(R.id.focus_mode_macro).performClick();
		assertEquals("macro", DeviceCamera.camera.getParameters().getFocusMode());
	}

	@Test
	public void backAnswersCanceled() {
		CaptureActivity activity = startCapture();
		// onKeyDown is called directly instead of dispatching the event, so only the activity's
		// own back handling is tested.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void cameraErrorDialogClosesScreen() {
		// With open failing, startCapture still returns, and the screen shows the framework-bug
		// message instead of a preview.
		DeviceCamera.broken = true;
		CaptureActivity activity = startCapture();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.msg_camera_framework_bug),
			shadowOf(dialog).getMessage().toString());
		// The screen finishes only after the looper runs the work the button click posted.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void helpDialogUnderstoodIsNotShownAgain() {
		// Clearing the preferences undoes the read flag set in setUp, so this start shows the
		// capturing help.
		RuntimeEnvironment.getApplication().getSharedPreferences("dalrino-preferences", 0).edit()
			.clear().commit();
		Robolectric.buildActivity(CaptureActivity.class).setup();
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(help);
		// Confirming the dialog stores the read flag in the same shared preferences that prefs
		// reads.
		help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(prefs.isReadCapturingHelp());

		// reset forgets the earlier dialog, so a null latest dialog proves the second start showed
		// none.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(CaptureActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
