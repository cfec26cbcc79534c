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
        int tagId = ((TagsAdapter) activity.tagsList.getAdapter())
            .getCursor().getInt(0);
        // The label is child 1 of each row's LinearLayout, and every row must keep that shape or
        // the casts fail. The tag ID comes from the adapter cursor's current row.
        TextView label = (TextView) ((LinearLayout) view).getChildAt(1);

        // If the view is a new selection, update the filter.
        if (activity.selectedTagId != tagId) {
            // Clicking a different tag selects it. Clicking the selected tag again clears the
            // filter with -1. Only rows currently in the list are reset.
            activity.selectedTagId = tagId;

            // Remove all selection highlights.
            for (int i = 0; i < activity.tagsList.getChildCount(); i++) {
                ((TextView) ((LinearLayout) activity.tagsList.getChildAt(i))
                    .getChildAt(1)).setBackgroundColor(Color.TRANSPARENT);
                ((TextView) ((LinearLayout) activity.tagsList.getChildAt(i))
                    .getChildAt(1)).setTextColor(Color.WHITE);
            }

            // Highlight the selected view.
            label.setTextColor(Color.BLACK);
            // The selected label becomes black on white; deselected ones are white on transparent.
            label.setBackgroundColor(Color.WHITE);
            label.refreshDrawableState();
            ((TagsAdapter) activity.tagsList.getAdapter())
                .setSelectedTagId(tagId);
            // Stored so the activity can find the highlighted row later.
            activity.selectedView = view;

            // onTagSelected runs before refreshTagList applies the filter.
            activity.onTagSelected();

            // Apply the filter.
            activity.refreshTagList();
        } else {
            // Selection reversed; cancel the filter.
            activity.selectedTagId = -1;

            // Remove the selection highlight.
            label.setTextColor(Color.WHITE);
            // -1 means no tag is selected, both here and in the adapter.
            label.setBackgroundColor(Color.TRANSPARENT);
            label.refreshDrawableState();
            ((TagsAdapter) activity.tagsList.getAdapter()).setSelectedTagId(
                -1);

            // Remove the filter.
            activity.refreshTagList();
        }
    }
}
