package com.dalrino.android.ui;

/**
 * Receives a chosen index; ShareSelectionCallback treats 0 as text, anything else as
 * image.
 */
public abstract interface IndexSelectionCallback {

	abstract void onIndexSelected(int index);
}
