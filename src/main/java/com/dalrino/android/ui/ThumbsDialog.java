package com.dalrino.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.dalrino.android.R;

/**
 * Dialog class implementation to ask about user satisfaction with this app.
 */
public final class ThumbsDialog extends Dialog {
    /**
     * Layout ID to inflate.
     */
    private int layoutId;

    /**
     * Parent context.
     */
    private Context context;

    /**
     * Construct a new instance of this dialog.
     *
     * @param cx Parent context.
     */
    public ThumbsDialog(final Context cx) {
        super(cx);
        this.context = cx;
        // The layout is fixed at construction and inflated later, in onCreate.
        this.layoutId = R.layout.dialog_thumbs;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated with a null parent, so no parent layout params are applied to the layout's
        // root.
        setContentView(LayoutInflater.from(this.context)
            .inflate(this.layoutId, null));
    }
}
