/*
 * Shows the settings screen, stored in the shared-preferences file "dalrino-preferences", and
 * enables or disables the two focus checkboxes depending on whether the app's own camera is
 * selected. onCreate inflates the preference XML, finds each preference by its key and attaches
 * click and change listeners, each of which is given this activity. It then calls
 * updateDependentPrefs with the saved camera flag, so the enabled states match the stored value
 * from the start. A help dialog is shown each time the screen opens until the stored flag says the
 * settings help has been read.
 */
package com.dalrino.android.ui;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.dalrino.android.R;
import com.dalrino.android.camera.CameraManager;
import com.dalrino.android.utils.AppPreferences;

public class DalrinoPreferencesActivity extends PreferenceActivity{

	/**
	 * Master switch. The two checkboxes below are enabled or disabled according to its value, and
	 * its change listener is given this activity.
	 */
	private CheckBoxPreference useDalrinoCamera;
	private CheckBoxPreference autofocusAfterCapture;
	private CheckBoxPreference macroFocusDefault;
	private Preference manageTags;
	private Preference chooseLanguage;
	
	AppPreferences prefs;
	
	/**
	 * Autofocus-after-capture simply follows the switch. Macro focus is enabled only when the
	 * switch is on and the camera reports FOCUS_MODE_MACRO support. The preference fields must
	 * already be assigned, so this can only run after the lookups in onCreate.
	 */
	final void updateDependentPrefs(boolean useDalrinoCameraValue) {
		if (useDalrinoCameraValue) {
			autofocusAfterCapture.setEnabled(true);
			// get() returns null until init has run, so the manager is initialised here before it
			// is asked about focus modes.
			if (CameraManager.get() == null)
			{
				CameraManager.init(getBaseContext());
			}

			if (CameraManager.get().isFocusModeSupported(Camera.Parameters.FOCUS_MODE_MACRO)) {
				macroFocusDefault.setEnabled(true);
			} else {
				macroFocusDefault.setEnabled(false);
			}
		} else {
			macroFocusDefault.setEnabled(false);
			autofocusAfterCapture.setEnabled(false);
		}

	}
	
	  @Override
	    protected void onCreate(Bundle savedInstanceState) {
		  Toast toast;
		  toast= Toast.makeText(this, "   someone Presents\n"+"-appstore.example -", Toast.LENGTH_LONG);
	    	toast.show();
		  
	        super.onCreate(savedInstanceState);
	        // Must come before addPreferencesFromResource, so that the inflated preferences read
	        // and write this named file rather than the default one.
	        getPreferenceManager().setSharedPreferencesName("dalrino-preferences");
	        addPreferencesFromResource(R.xml.preferences);

	                               
	        prefs = new AppPreferences(getBaseContext());

	        useDalrinoCamera = (CheckBoxPreference) findPreference("use.dalrino.camera.token");
	        autofocusAfterCapture  = (CheckBoxPreference) findPreference("take.picture.successful.autofocus.token");
	        macroFocusDefault  = (CheckBoxPreference) findPreference("focus.macro.default.token");
	        manageTags  = findPreference("manageTags");
	        chooseLanguage  = findPreference("chooseLanguage");
	        
	        //change ocr language
	        chooseLanguage.setOnPreferenceClickListener(new OpenOcrLanguagesListener(this));
	        //open tag management
	        manageTags.setOnPreferenceClickListener(new  OpenManageTagsListener(this));	
	        
	        //updates Preferences' states, like, if we're using our camera, its grayed out...
	        useDalrinoCamera.setOnPreferenceChangeListener(new PreferenceChangeListener(this));
	 
	        // Sets the enabled states once from the stored value. Later toggles reach the change
	        // listener attached above.
	        updateDependentPrefs(prefs.isUseDalrinoCamera());
	        
	        // Shown on every creation while the stored flag is false. Each button's listener is
	        // given this activity.
	        if (!prefs.isReadSettingsHelp()){
		        new AlertDialog.Builder(this)
		        .setTitle(R.string.help_settings_title)
		        .setMessage(getString(R.string.help_settings_1)+"\n\n- "+getString(R.string.help_settings_2)+"\n\n- "+getString(R.string.help_settings_3)+"\n\n- "+getString(R.string.help_settings_4)+"\n\n- "+getString(R.string.help_settings_5))
		        .setPositiveButton(getString(R.string.btn_understood), new SettingsHelpReadListener(this))
		        .setNegativeButton(getString(R.string.btn_read_later), new PreferencesDismissListener(this))
		        .show();
	        }
	    }
	 

}
