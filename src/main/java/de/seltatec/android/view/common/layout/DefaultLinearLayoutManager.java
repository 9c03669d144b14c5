package de.seltatec.android.view.common.layout;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The app's linear layout manager for lists and horizontal rows (vertical unless told otherwise).
 */
public class DefaultLinearLayoutManager extends LinearLayoutManager
{
    public DefaultLinearLayoutManager(Context context)
    {
        super(context);
    }

    public DefaultLinearLayoutManager(Context context, int orientation, boolean reverseLayout)
    {
        super(context, orientation, reverseLayout);
    }
}
