package com.dalrino.android.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrino.android.adapters.TagsAdapter;

/**
 * Listener class for a Tag list item click.
 */
final class TagItemClickListener implements
                                 AdapterView.OnItemClickListener {

    /**
     * Parent DashboardActivity instance.
     */
    private DashboardActivity activity;

    /**
     * Construct a new instance of this class.
     *
     * @param dashboardActivity Parent DashboardActivity instance.
     */
    TagItemClickListener(final DashboardActivity dashboardActivity) {
        this.activity = dashboardActivity;
    }

    @Override
    public void onItemClick(final AdapterView adapterView,
                            final View view,
                            final int position,
                            final long id) {
        // Retrieve the ID of the selected tag.
        int tagId = ((TagsAdapter) activity.tagList.getAdapter())
            .getCursor().getInt(0);
        // The label is child 1 of each row's LinearLayout, and every row must keep that shape or
        // the casts fail. The tag ID comes from the adapter cursor's current row.
        TextView label = (TextView) ((LinearLayout) view).getChildAt(1);

        // If the view is a new selection, update the filter.
        if (activity.tagFilter != tagId) {
            // Clicking a different tag selects it. Clicking the selected tag again clears the
            // filter with -1. Only rows currently in the list are reset.
            activity.tagFilter = tagId;

            // Remove all selection highlights.
            for (int i = 0; i < activity.tagList.getChildCount(); i++) {
                ((TextView) ((LinearLayout) activity.tagList.getChildAt(i))
                    .getChildAt(1)).setBackgroundColor(Color.TRANSPARENT);
                ((TextView) ((LinearLayout) activity.tagList.getChildAt(i))
                    .getChildAt(1)).setTextColor(Color.WHITE);
            }

            // Highlight the selected view.
            label.setTextColor(Color.BLACK);
            // The selected label becomes black on white; deselected ones are white on transparent.
            label.setBackgroundColor(Color.WHITE);
            label.refreshDrawableState();
            ((TagsAdapter) activity.tagList.getAdapter())
                .setSelectedTagId(tagId);
            // Anchor for the sort menu shown after the filtered reload.
            activity.sortAnchor = view;

            // Marked before the reload that applies the filter.
            DashboardActivity.markReloadPending(activity);

            // Apply the filter.
            activity.reloadDocuments();
        } else {
            // Selection reversed; cancel the filter.
            activity.tagFilter = -1;

            // Remove the selection highlight.
            label.setTextColor(Color.WHITE);
            // -1 means no tag is selected, both here and in the adapter.
            label.setBackgroundColor(Color.TRANSPARENT);
            label.refreshDrawableState();
            ((TagsAdapter) activity.tagList.getAdapter()).setSelectedTagId(
                -1);

            // Remove the filter.
            activity.reloadDocuments();
        }
    }
}
