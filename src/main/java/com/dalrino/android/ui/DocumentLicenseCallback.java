package com.dalrino.android.ui;

import android.util.Log;
import android.widget.Toast;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.dalrino.android.R;
import com.dalrino.android.utils.AppPreferences;
import com.dalrino.android.utils.UserId;

final class DocumentLicenseCallback implements LicenseCheckerCallback {
    private DocumentActivity activity;

    DocumentLicenseCallback(DocumentActivity activity) {
        this.activity = activity;
    }

    /**
     * Called when the license check reports an error; handled like a
     * not allowed license.
     * 
     * @param errorCode
     *            the details of the error
     */
    @Override
    public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode) {
        // Errors get no retry; they end in the same toast as a refused license.
        Log.e("DocumentActivity", errorCode.toString());
        dontAllow();
    }

    /**
     * Called when the license is allowed. Stores the user token and
     * starts the OCR of the document.
     */
    @Override
    public void allow() {
        String userToken = null;
        AppPreferences settings = activity.settings;
        // The UserId instance is discarded; the token comes from the static getUserId() after
        // construction.
        new UserId(activity.appContext);
        userToken = UserId.getUserId().toString();
        settings.setLicensedUserToken(userToken);

        // The result can arrive after the activity started finishing; launchOcr is skipped then, as
        // is the toast below.
        if (!activity.isFinishing()) {
            activity.launchOcr(activity.licenseChecked);
        }
    }

    /**
     * Called when the license is not allowed.
     */
    @Override
    public void dontAllow() {
        if (!activity.isFinishing()) {
            Toast.makeText(activity.appContext, activity.getString(R.string.msg_license_dont_allow),
                    Toast.LENGTH_LONG).show();
        }
    }
}
