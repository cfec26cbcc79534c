package com.dalrino.android.ui;

import android.graphics.drawable.Drawable;

/**
 * Simple object to hold the definition of a single action popup item.
 */
public final class ActionItem {
    /**
     * Custom label for the item.
     */
    private String label;
    
    /**
     * Custom icon for the item.
     */
    private Drawable icon;
    
    /**
     * Get the label for the document view option.
     * @return Label for the document view option.
     */
    public String getLabel() {
        // Null until setLabel is called.
        return label;
    }
    
    /**
     * Set the label for the document view option.
     * @param text Label for the document view option.
     */
    public void setLabel(final String text) {
        // Stored as given; null is accepted.
        this.label = text;
    }
    
    /**
     * Get the representative icon for this document view option.
     * @return  Representative icon for this document view option.
     */
    public Drawable getIcon() {
        // No setter for the icon exists in this class.
        return icon;
    }
}
