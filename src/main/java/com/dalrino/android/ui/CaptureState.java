/*
 * The steps of the capture lifecycle; CaptureHandler checks them before acting on a message.
 */
package com.dalrino.android.ui;

enum CaptureState {
    PREVIEW, TAKING_PICTURE, SUCCESS, DONE
}
