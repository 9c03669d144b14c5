package de.seltatec.android.view.common.recyclerview;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a gap of the given dimension to the right of every item of a horizontal row.
 */
public class ItemRightOffsetDecoration extends RecyclerView.ItemDecoration
{
    private final int offset;

    public ItemRightOffsetDecoration(Context context, int offsetDimenId)
    {
        this.offset = context.getResources().getDimensionPixelSize(offsetDimenId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.right = offset;
    }
}
