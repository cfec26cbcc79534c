/*
 * Applies the capture screen's focus choice to the open camera: whichever of the auto and macro
 * buttons is checked sets that mode. If neither is checked the mode stays as it was, and group and
 * checkedId are not used.
 */
package com.dalrino.android.ui;

import android.widget.RadioGroup;

import com.dalrino.android.camera.CameraManager;

final class FocusModeListener implements RadioGroup.OnCheckedChangeListener {

    private CaptureActivity captureActivity;

    FocusModeListener(CaptureActivity activity) {
        this.captureActivity = activity;
    }

    @Override
    public final void onCheckedChanged(final RadioGroup group,
            final int checkedId) {
        if (this.captureActivity.autoFocusButton.isChecked())
            CameraManager.get().setFocusMode("auto");
        if (this.captureActivity.macroFocusButton.isChecked())
            CameraManager.get().setFocusMode("macro");
    }
}
