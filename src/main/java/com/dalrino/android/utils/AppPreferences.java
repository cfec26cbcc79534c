/*
 * Stores app settings and flags in the private "dalrino-preferences" file. The constructor opens
 * the file and one editor; each setter puts a single key on that editor and commits it at once, so
 * no change is left pending between calls, and each getter reads the file directly with its own
 * default. Most flags only move one way here: the help and review setters write true, and
 * first-start is only ever written as false.
 */
package com.dalrino.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps the "dalrino-preferences" file with one shared editor. Every setter calls commit, which
 * writes synchronously before returning.
 */
public final class AppPreferences {
	
    private SharedPreferences prefs;
    /**
     * Created once and reused by every setter; commit writes whatever is pending on it, which is
     * only the key just put, since each setter commits.
     */
    private SharedPreferences.Editor editor;
    
    public AppPreferences(final Context context) {
        super();
        this.prefs = context.getSharedPreferences("dalrino-preferences", Context.MODE_PRIVATE);
        this.editor = this.prefs.edit();
    }
    
    public final String getLicensedUserToken() {
        // Null when no token has been stored.
        return this.prefs.getString("licensed.user.token", null);
    }
    
    public final void setScanCounter(final int scanCounter) {
        // Stores the value as given; nothing here increments it, so callers pass the new total.
        this.editor.putInt("scan.counter.token", scanCounter);
        this.editor.commit();
    }
    
    public final void setLicensedUserToken(final String token) {
        this.editor.putString("licensed.user.token", token);
        this.editor.commit();
    }
    
    public final int getScanCounter() {
        // Zero until the first setScanCounter call.
        return this.prefs.getInt("scan.counter.token", 0);
    }
    
    public final void setOcrLanguage(final int ocrLanguage) {
        this.editor.putInt("ocr.language", ocrLanguage);
        this.editor.commit();
    }
    
    public final void markFirstApplicationStartDone() {
        // Written as false because the getter's default is true: an empty file reports a first
        // start until this runs.
        this.editor.putBoolean("first.application.start", false);
        this.editor.commit();
    }
    
    public final boolean isFirstApplicationStart() {
        return this.prefs.getBoolean("first.application.start", true);
    }
    
    public final void setReviewPopupDisplayed() {
        // Only ever written as true here; nothing in this class clears it.
        this.editor.putBoolean("review.popup.displayed", true);
        this.editor.commit();
    }
    
    public final boolean isReviewPopupDisplayed() {
        return this.prefs.getBoolean("review.popup.displayed", false);
    }
    
    public final void setReviewPopupAskedLater() {
        this.editor.putBoolean("review.popup.asked.later", true);
        this.editor.commit();
    }
    
    public final boolean isReviewPopupAskedLater() {
        return this.prefs.getBoolean("review.popup.asked.later", false);
    }

    public final int getOcrLanguage() {
        // Returns 8 when no language has been stored.
        return this.prefs.getInt("ocr.language", 8);
    }
    
    public final boolean isTakePictureSuccessfulAutofocus() {
        // This class only reads this key; with nothing stored it returns false.
        return this.prefs.getBoolean("take.picture.successful.autofocus.token", false);
    }
    
    public final boolean isFocusMacroDefault() {
        return this.prefs.getBoolean("focus.macro.default.token", false);
    }
    
    public final boolean isUseDalrinoCamera() {
    	// Defaults to true, unlike the other flags read in this class.
    	return this.prefs.getBoolean("use.dalrino.camera.token", true);
    }
    
    /**
     * To verify that user has read that parts of the manual
     */
    public final void setReadDashboardHelp() {
        // Each help flag below pairs a setter that writes true with a getter defaulting to false,
        // one key per section; none of them can be reset through this class.
        this.editor.putBoolean("read.dashboard.help.token", true);
        this.editor.commit();
    }
    public final boolean isReadDashboardHelp() {
        return this.prefs.getBoolean("read.dashboard.help.token", false);
    }
    
    public final void setReadDocumentHelp() {
        this.editor.putBoolean("read.document.help.token", true);
        this.editor.commit();
    }
    public final boolean isReadDocumentHelp() {
        return this.prefs.getBoolean("read.document.help.token", false);
    }
    
    public final void setReadCapturingHelp() {
        this.editor.putBoolean("read.capturing.help.token", true);
        this.editor.commit();
    }
    public final boolean isReadCapturingHelp() {
        return this.prefs.getBoolean("read.capturing.help.token", false);
    }
    
    public final void setReadPrepareHelp() {
        this.editor.putBoolean("read.prepare.help.token", true);
        this.editor.commit();
    }
    public final boolean isReadPrepareHelp() {
        return this.prefs.getBoolean("read.prepare.help.token", false);
    }
    
    public final void setReadScanHelp() {
        this.editor.putBoolean("read.scan.help.token", true);
        this.editor.commit();
    }
    public final boolean isReadScanHelp() {
        return this.prefs.getBoolean("read.scan.help.token", false);
    }
    
    public final void setReadTagHelp() {
        this.editor.putBoolean("read.tag.help.token", true);
        this.editor.commit();
    }
    public final boolean isReadTagHelp() {
        return this.prefs.getBoolean("read.tag.help.token", false);
    }
    
    public final void setReadSettingsHelp() {
        this.editor.putBoolean("read.settings.help.token", true);
        this.editor.commit();
    }
    public final boolean isReadSettingsHelp() {
        return this.prefs.getBoolean("read.settings.help.token", false);
    }
}
