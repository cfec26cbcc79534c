/*
 * Runs the camera capture lifecycle as a Handler that acts on message ids. Construction starts the
 * preview and requests autofocus. startFocusing moves to picture-taking and requests focus, and
 * the focus outcome comes back as take_picture or unsuccessful_focus messages. Every step checks
 * CaptureState first, so a late message cannot start a second capture. Repeated focus failures
 * either return to preview or capture anyway, depending on a preference.
 */
package com.dalrino.android.ui;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dalrino.android.R;
import com.dalrino.android.camera.CameraManager;
import com.dalrino.android.utils.AppPreferences;

/**
 * This class handles all the messaging which comprises Scanthings capture
 * (preview, focusing, capturing image, etc) lifecycle.
 */
public final class CaptureHandler extends Handler {

	private static final String TAG = CaptureHandler.class.getSimpleName();
	private final CaptureActivity activity;
	/**
	 * Starts at SUCCESS so that the constructor's call to startPreview passes its guard.
	 */
	private CaptureState state;
	private final AppPreferences settings;
	/**
	 * Counts unsuccessful_focus messages since the last startFocusing, which resets it to zero.
	 */
	private int focusAttempts;

	CaptureHandler(final CaptureActivity activity) {
		this.activity = activity;
		this.state = CaptureState.SUCCESS;
		this.settings = new AppPreferences(activity.getBaseContext());

		// Start ourselves capturing previews
		CameraManager.get().startPreview();
		this.startPreview();
	}

	/**
	 * Moving to DONE before capturing makes handleMessage ignore any later take_picture or
	 * unsuccessful_focus message. The same activity callback is passed to both camera callback
	 * parameters.
	 */
	private void takePicture() {
		// Begin actually capturing the image data
		this.state = CaptureState.DONE;

		// Mute the system stream (shutter sound)
		final AudioManager mgr =
			(AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
		mgr.setStreamMute(AudioManager.STREAM_SYSTEM, true);

		CameraManager.get().takePicture(
				this.activity.pictureCallback,
				this.activity.pictureCallback);
	}

	private void startPreview() {
		// Only restart the preview from the SUCCESS state
		if (this.state == CaptureState.SUCCESS) {
			this.state = CaptureState.PREVIEW;
			// Focus results for this request come back as auto_focus messages, which fall to the
			// default branch of handleMessage.
			CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
			this.activity.refreshViewfinder();
		}
	}

	/**
	 * Stops the camera preview
	 */
	public final void stopPreview() {
		// Because startPreview only acts from SUCCESS, a restart_preview message does not restart
		// a preview stopped here.
		this.state = CaptureState.DONE;
		CameraManager.get().stopPreview();
	}

	public final void startFocusing() {
		// Only focus if nothing interesting is happening (e.g. already taking a
		// picture)
		if (this.state == CaptureState.PREVIEW) {
			this.state = CaptureState.TAKING_PICTURE;

			// Removing pending auto_focus and unsuccessful_focus messages keeps an earlier focus
			// round from counting against this one.
			this.focusAttempts = 0;

			// Remove any prior messages
			this.removeMessages(R.id.auto_focus);
			this.removeMessages(R.id.unsuccessful_focus);

			// Show the focusing message
			this.activity.toast =
				Toast.makeText(this.activity, R.string.msg_focusing,
					Toast.LENGTH_SHORT);
			this.activity.toast.show();

			// Send the message
			CameraManager.get().requestAutoFocus(this, R.id.take_picture);
		}
	}

	@Override
	public final void handleMessage(final Message message) {
		final int messageId = message.what;

		switch (messageId) {
		case R.id.restart_preview:
			Log.d(TAG, "Got restart preview message");
			this.startPreview();
			break;

		case R.id.take_picture:
			Log.d(TAG, "Got take picture message");
			// Drops take_picture messages that arrive after a capture has begun or the preview has
			// stopped.
			if (this.state == CaptureState.TAKING_PICTURE) {
				if (this.activity.toast != null) {
					this.activity.toast.cancel();
				}
				this.takePicture();
			}
			break;
		case R.id.unsuccessful_focus:
			Log.d(TAG, "Got unsuccessful focus message");
			if (this.state == CaptureState.TAKING_PICTURE) {
				this.focusAttempts++;

				// Failures 1, 2 and 3 each request focus again. The fourth failure, with
				// focusAttempts at 4, stops retrying, so each startFocusing makes at most four
				// focus requests.
				if (this.focusAttempts <= 3) {
					Log.d(TAG, "Unsuccessful focus attempt, trying again, attempt nbr: "
								+ this.focusAttempts);
					if (this.activity.toast != null)
						this.activity.toast.show();
					CameraManager.get().requestAutoFocus(this, R.id.take_picture);
				}
				else {
					Log.d(TAG, "taking picture, attempt: " + this.focusAttempts);
					// Remove any prior messages
					this.removeMessages(R.id.auto_focus);
					this.removeMessages(R.id.take_picture);
					this.removeMessages(R.id.unsuccessful_focus);

					if (this.activity.toast != null) {
						this.activity.toast.cancel();
					}

					// With this preference set, a picture needs a successful focus: the user is
					// told, and the state returns to PREVIEW so startFocusing can run again.
					// Otherwise the picture is taken unfocused.
					if (this.settings.isTakePictureSuccessfulAutofocus()) {
						this.activity.showToast(this.activity.getResources()
							.getString(R.string.msg_unsuccessful_focus));
						this.state = CaptureState.PREVIEW;
					}
					else {
						this.takePicture();
					}
				}
			}
			break;
		default:
			break;
		}
	}
}
