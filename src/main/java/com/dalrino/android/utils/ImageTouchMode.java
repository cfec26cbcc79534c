package com.dalrino.android.utils;

/**
 * Used for operations applied on user touch
 */
public enum ImageTouchMode {
	/**
	 * Declaration order fixes ordinal(): None 0, Move 1, Grow 2.
	 */
	None, Move, Grow
}
