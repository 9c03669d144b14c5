package de.seltatec.android.view.common.layout;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid whose number of columns follows the available width: as many columns of at least
 * columnWidth pixels as fit, at least one. The span count given to the constructor is used until
 * the width is known.
 */
public class VarColumnGridLayoutManager extends GridLayoutManager
{
    private final int columnWidth;

    private int lastTotalSpace = -1;

    public VarColumnGridLayoutManager(Context context, int columnWidth, int initialSpanCount)
    {
        super(context, Math.max(1, initialSpanCount));
        this.columnWidth = columnWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        int totalSpace = getOrientation() == VERTICAL
                ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        if (columnWidth > 0 && totalSpace > 0 && totalSpace != lastTotalSpace)
        {
            lastTotalSpace = totalSpace;
            setSpanCount(Math.max(1, totalSpace / columnWidth));
        }
        super.onLayoutChildren(recycler, state);
    }
}
