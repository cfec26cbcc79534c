package com.dalrino.android.ui;

import android.util.Log;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.dalrino.android.utils.UserId;

/**
 * Class implementation for licensing callbacks from Google Play.
 */
final class LicenseCallback implements LicenseCheckerCallback {
    /**
     * Parent DashboardActivity instance.
     */
    private DashboardActivity activity;
    
    /**
     * Construct a new instance of the callback.
     * @param dashActivity Parent DashboardActivity instance.
     */
    LicenseCallback(final DashboardActivity dashActivity) {
        // The public constructor delegates with a byte argument that the private one ignores.
        this(dashActivity, (byte) 0);
    }
    
    /**
     * Construct a new instance of the callback.
     * @param dashActivity Parent DashboardActivity instance.
     * @param thing Ignored value.
     */
    private LicenseCallback(final DashboardActivity dashActivity,
            final byte thing) {
        this.activity = dashActivity;
    }

    @Override
    public void allow() {
        // Save the current user ID in the previous license token field.
        new UserId(activity.appContext);
        // A UserId is constructed with the context before getUserId is read, and its value is
        // stored as the licensed user token.
        activity.settings.setLicensedUserToken(
            UserId.getUserId().toString());

        // The finishing check comes after the token is saved, so the token is stored even when the
        // activity is closing.
        if (activity.isFinishing()) {
            // Closed. Abort.
            return;
        }
    }

    @Override
    public void applicationError(final LicenseCheckerCallback.ApplicationErrorCode reason) {
        Log.e("DashboardActivity", reason.toString());
        // Logs the reason under the tag "DashboardActivity", then continues as dontAllow().
        dontAllow();
    }
    
    @Override
    public void dontAllow() {
        if (activity.isFinishing()) {
            // Closed. Abort.
            return;
        }
    }

}
