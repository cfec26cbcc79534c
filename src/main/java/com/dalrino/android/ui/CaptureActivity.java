/*
 * Runs the camera capture screen: onCreate reads an optional document id, loads the layout,
 * initialises the camera singleton and checks the default focus-mode button from preferences, then
 * shows a help dialog until that help is marked read. The camera is opened in initCamera once a
 * preview surface exists, either straight from onResume when surfaceReady is already true or later
 * from surfaceCreated. onPause stops and drops the handler and closes the camera, so each resume
 * opens it again. The handler field is shared by taps, keys and focus requests and is null
 * whenever the camera is closed. The thumbs and ask-later callbacks act on the rating dialog kept
 * in feedbackDialog.
 */
package com.dalrino.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrino.android.R;
import com.dalrino.android.camera.CameraManager;
import com.dalrino.android.camera.DialogCloseListener;
import com.dalrino.android.camera.IdleTimer;
import com.dalrino.android.utils.AppPreferences;
import com.dalrino.android.utils.AppUtils;

import java.io.IOException;

public final class CaptureActivity extends FragmentActivity implements SurfaceHolder.Callback, View.OnClickListener {

	private static final String logTag = CaptureActivity.class.getSimpleName();

    public Toast toast;
    
    Context appContext;
    private ViewfinderView viewfinderView;
    private TextView statusView;
    private CaptureHandler handler;
    String documentId = null;
    AppPreferences prefs;
    RadioButton macroFocusButton;
    RadioButton autoFocusButton;
    /**
     * Built with this activity when the instance is constructed, before onCreate runs.
     */
    Camera.PictureCallback pictureCallback = new CapturedPictureCallback(this);

    /**
     * True between surfaceCreated and surfaceDestroyed; onResume uses it to choose between opening
     * the camera at once and waiting for the surface callback.
     */
    private boolean surfaceReady;
    
    private IdleTimer idleTimer;
    private RadioGroup focusModeGroup;
    private TextView focusModeLabel;
    
    /**
     * Set only when the feedback menu item is chosen; the thumbs-up and ask-later handlers dismiss
     * it without a null check, so they are expected to run from that dialog after it has been set.
     */
    private ThumbsDialog feedbackDialog;
    
    /**
     * Opens the camera on the given surface, shows the focus-mode selector only when the camera
     * reports macro focus, and creates the handler if none exists. An IOException or
     * RuntimeException from any of these steps is logged and turned into an error dialog.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
    	try {
			CameraManager.get().openDriver(surfaceHolder);
			
			if (CameraManager.get().isFocusModeSupported("macro")) {
				// onCreate has already checked the default button: its mode reaches the camera now.
				focusModeGroup.setOnCheckedChangeListener(new FocusModeListener(this));
				new FocusModeListener(this).onCheckedChanged(focusModeGroup, focusModeGroup.getCheckedRadioButtonId());
				focusModeLabel.setVisibility(View.VISIBLE);
				focusModeGroup.setVisibility(View.VISIBLE);
			} else {
				focusModeLabel.setVisibility(View.GONE);
				focusModeGroup.setVisibility(View.GONE);
			}
			
			// The null check keeps a second call from creating another handler and sending a
			// duplicate first focus message; onPause sets handler back to null, so the next
			// initCamera starts afresh.
			if (this.handler == null) {
				this.handler = new CaptureHandler(this);
			    // Message that triggers the first focus request
				this.handler.sendEmptyMessage(R.id.auto_focus);
			}
		} catch (IOException ioe) {
			Log.w(logTag, ioe);
            showCameraError();
		} catch (RuntimeException e) {
			Log.w(logTag, "Unexpected error initializating camera", e);
            showCameraError();
		}
	}

    /**
	 * Asynchronous focus request.
	 */
	private void requestFocus() {
		// Does nothing while handler is null, that is before the camera is opened or after
		// onPause.
		if (handler != null) {
			handler.startFocusing();
		}
	}

    /**
     * Display an error popup for dismissing the activity
	 */
    private void showCameraError() {
    	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getString(R.string.app_name));
		builder.setMessage(this.getString(R.string.msg_camera_framework_bug));
		builder.setPositiveButton(R.string.btn_ok, new DialogCloseListener(this));
		builder.setOnCancelListener(new DialogCloseListener(this));
		builder.show();
    }
    
    public final void refreshViewfinder() {
    	viewfinderView.invalidate();
    }

    public final void showToast(String message) {
    	Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
    	// Only request code 4 is handled: an OK result passes the returned intent on to this
    	// activity's caller, a cancel passes a cancel, and both finish this screen; any other
    	// result code leaves it running.
    	switch (requestCode) {
		case 4:
			switch (resultCode) {
			case RESULT_OK:
				setResult(RESULT_OK, returnIntent);
				finish();
				break;
			case RESULT_CANCELED:
				setResult(RESULT_CANCELED);
				finish();
				break;
			}
		}
    }
    
    @Override
	public final void onClick(View v) {
	    // Taps on the viewfinder, which registers this listener in onResume, request focus.
	    requestFocus();
	}

    @Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		appContext = getApplicationContext();
		
		// Get document id
		Intent i = getIntent();
		// documentId stays null when the intent has no extras or no documentId string.
		if ((i.getExtras() != null) && (i.getExtras().getString("documentId") != null)) {
			documentId = i.getExtras().getString("documentId");
		}
		
		// Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Associate graphical container
        setContentView(R.layout.capture_view);
		
		// Initialize camera singleton
		CameraManager.init(getBaseContext());
		
		// Associate components from XML
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		statusView = (TextView) findViewById(R.id.status_view);
		focusModeLabel = (TextView) findViewById(R.id.focus_mode_label);
		focusModeGroup = (RadioGroup) findViewById(R.id.focus_mode);
		autoFocusButton = (RadioButton) findViewById(R.id.focus_mode_auto);
		macroFocusButton = (RadioButton) findViewById(R.id.focus_mode_macro);

		prefs = new AppPreferences(getBaseContext());
		// The macro button is checked here even on devices without macro focus; initCamera later
		// hides the whole group in that case.
		if (prefs.isFocusMacroDefault()) {
			macroFocusButton.setChecked(true);
		} else {
			autoFocusButton.setChecked(true);
		}

		// Reset on every create, so initCamera builds a new handler and the first resume waits for
		// the surface callback.
		handler = null;
		surfaceReady = false;

		idleTimer = new IdleTimer(this);
		
	    // The help dialog appears on every create until isReadCapturingHelp returns true.
	    if (!prefs.isReadCapturingHelp()) {    		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.help_capturing_title);
			builder.setMessage(
					"- " + getString(R.string.help_capturing_1) + "\n\n" +
					"- " + getString(R.string.help_capturing_2) + "\n\n" +
					"- " + getString(R.string.help_capturing_3) + "\n\n" +
					"- " + getString(R.string.help_capturing_4));
			builder.setPositiveButton(getString(R.string.btn_understood), new CaptureHelpReadListener(this));
			builder.setNegativeButton(getString(R.string.btn_read_later), new DismissClickListener(this));
			builder.show();
	    }
	}
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// menu.add([groupId], [itemId], [order], [resoureId1])
		super.onCreateOptionsMenu(menu);
		// Item ids are Menu.FIRST plus 1, 2, 3 and 5; onOptionsItemSelected switches on the same
		// values, so both must change together.
		menu.add(0, Menu.FIRST + 1, 0, R.string.menu_send_feedback).setIcon(R.drawable.ic_menu_send);
		menu.add(0, Menu.FIRST + 2, 0, R.string.menu_help).setIcon(R.drawable.ic_menu_help);
		menu.add(0, Menu.FIRST + 3, 0, R.string.menu_about).setIcon(R.drawable.ic_menu_about);
		menu.add(0, Menu.FIRST + 5, 0, R.string.menu_settings).setIcon(R.drawable.ic_menu_preferences);
		return true;
	}
	
	@Override
	protected final void onDestroy() {
		idleTimer.shutdown();
		super.onDestroy();
	}
	
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handledEvent;
		// Back finishes with RESULT_CANCELED, so the caller gets a cancel rather than the default
		// result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
			handledEvent = true;
		} else if (keyCode == KeyEvent.KEYCODE_FOCUS) {
			// The focus key sends the first-focus message directly instead of going through
			// requestFocus.
			if (handler != null) {
				handler.sendEmptyMessage(R.id.auto_focus);
			}
			handledEvent = true;
		} else if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			// Handle these events so they don't launch the Camera app
            requestFocus();
            handledEvent = true;
        } else {
    		// Keys not listed fall through to the default handling.
    		handledEvent = super.onKeyDown(keyCode, event);
        }
        
        return handledEvent;
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST + 1:
			// Send feedback in a popup
			feedbackDialog = AppUtils.showRatingDialog(this, !prefs.isReviewPopupAskedLater(), prefs);
			break;
		case Menu.FIRST + 2:
			// Capturing help displayed in full size view
			Intent helpCapturingIntent = new Intent(Intent.ACTION_VIEW);
			helpCapturingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			helpCapturingIntent.putExtra("title", getString(R.string.title_help_camera));
			// The placeholder in the asset path template is replaced with the page name, so this
			// opens the help_getting_started page; the about item uses the same template.
			helpCapturingIntent.putExtra("url", "file:///android_asset/%%%.html".replace("%%%", "help_getting_started"));
			helpCapturingIntent.setClassName(this, WebActivity.class.getName());
	    	this.startActivity(helpCapturingIntent);
			break;
		case Menu.FIRST + 3:
			Intent aboutIntent = new Intent(Intent.ACTION_VIEW);
			aboutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			aboutIntent.putExtra("title", getString(R.string.title_about));
			aboutIntent.putExtra("url", "file:///android_asset/%%%.html".replace("%%%", "about"));
			aboutIntent.setClassName(this, WebActivity.class.getName());
	    	this.startActivity(aboutIntent);
			break;
		case Menu.FIRST + 5:
			Intent dalrinoPrefsIntent = new Intent();
			dalrinoPrefsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			dalrinoPrefsIntent.setClassName(this, DalrinoPreferencesActivity.class.getName());
	    	this.startActivity(dalrinoPrefsIntent);
			break;
		}
		// The superclass is still called after any item has been handled.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Releases the capture handler, pauses the idle timer, closes the camera
	 * and dismisses the feedback dialog.
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected final void onPause() {
		super.onPause();
		// The handler stops the preview and is dropped before closeDriver releases the camera, so
		// later requestFocus calls find it null.
		if (this.handler != null) {
			this.handler.stopPreview();
			this.handler = null;
		}
		idleTimer.onPause();
		CameraManager.get().closeDriver();
		// The rating dialog is closed so it is not left showing while the activity is paused.
		if (feedbackDialog != null) {
			feedbackDialog.dismiss();
		}
	}
	
	@Override
	protected final void onResume() {
		super.onResume();
		 
		// Handle statuses
		statusView.setText(R.string.msg_default_status);
		statusView.setVisibility(View.VISIBLE);
		viewfinderView.setVisibility(View.VISIBLE);

		SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		
		// If the surface survived the pause it already exists and no surfaceCreated will arrive,
		// so the camera is opened here; otherwise this activity registers as callback and
		// surfaceCreated opens it.
		if (surfaceReady) {
			initCamera(surfaceHolder); 
		} else {
			// The camera is initialized once the surface is created
			surfaceHolder.addCallback(this); 
			// Push-buffer surfaces were required for camera preview on older Android versions;
			// newer versions set the type automatically.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); 
		}
		
		viewfinderView.setOnClickListener(this);

		this.idleTimer.onResume();
	}
	
	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Ignore this event.
	}
	
	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		// The flag keeps a repeated surfaceCreated from opening the camera a second time.
		if (!surfaceReady) {
			surfaceReady = true;
		    initCamera(holder);
		}
	}
	
	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so the next onResume waits for a new surface.
		surfaceReady = false;
	}

	/**
	 * Replaces the rating dialog with a follow-up question; cancel, yes and no each go to their
	 * own listener.
	 */
	public final void onThumbsDownClick(View view) {
		if (feedbackDialog != null) {
			feedbackDialog.dismiss();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getString(R.string.label_why_not_happy));
		builder.setOnCancelListener(new CaptureCancelListener(this));
		builder.setPositiveButton(this.getString(R.string.btn_yes), new ThumbsDownClickListener(this));
		builder.setNegativeButton(this.getString(R.string.btn_no), new CaptureThumbsDownNoListener(this));
		builder.show();
	}

	/**
	 * Marks the review popup as displayed and sends the user to the market page of the application.
	 * 
	 * @param view
	 */
	public final void onThumbsUpClick(View view) {
		prefs.setReviewPopupDisplayed();
		feedbackDialog.dismiss();
		
		// Send user to review application
		Intent intent = new Intent();  
		intent.setAction(Intent.ACTION_VIEW);  
		intent.addCategory(Intent.CATEGORY_BROWSABLE);  
		intent.setData(Uri.parse("https://market.android.com/details?id=com.dalrino.android"));
		startActivity(intent);
	}

	/**
	 * Remembers that the user wants to be asked again later and closes the rating dialog.
	 * 
	 * @param view
	 */
	public final void onAskMeLaterClick(View view) {
		prefs.setReviewPopupAskedLater();
		feedbackDialog.dismiss();
	}
}
