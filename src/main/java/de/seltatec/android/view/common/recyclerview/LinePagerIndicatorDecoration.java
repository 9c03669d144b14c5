/*
 * Draws a page indicator below a horizontal RecyclerView whose layout manager must be a
 * LinearLayoutManager, since onDrawOver casts to it. getItemOffsets reserves a band of
 * indicatorHeight below every item, and onDrawOver paints into that band after the items are
 * drawn. It first draws one dim line per adapter item, then the highlighted line, placed from the
 * first visible position plus how far that item has been scrolled off to the left. The one Paint
 * is shared, so its colour is set again before each group of lines.
 */
package de.seltatec.android.view.common.recyclerview;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Page indicator for a paged horizontal row: one short line per item below the items, the line of
 * the page in view drawn highlighted (moving along while the row is dragged).
 */
public class LinePagerIndicatorDecoration extends RecyclerView.ItemDecoration
{
    /**
     * The system density, not the density of the view's context, converts the fixed dp sizes below
     * into pixels.
     */
    private static final float DP = Resources.getSystem().getDisplayMetrics().density;

    private final int indicatorHeight = (int) (DP * 16);
    private final float strokeWidth = DP * 2;
    private final float itemLength = DP * 16;
    private final float itemPadding = DP * 4;

    private final int colorActive = 0xFF555555;
    private final int colorInactive = 0x66555555;

    private final Paint paint = new Paint();

    public LinePagerIndicatorDecoration()
    {
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state)
    {
        super.onDrawOver(canvas, parent, state);
        if (parent.getAdapter() == null)
        {
            return;
        }
        int itemCount = parent.getAdapter().getItemCount();
        if (itemCount < 2)
        {
            return;
        }

        // The lines are centred horizontally; e.g. at density 2 with 3 items the total is 3*32 +
        // 2*8 = 112 px, so on a row 400 px wide startX is 144.
        float totalLength = itemLength * itemCount + itemPadding * (itemCount - 1);
        float startX = (parent.getWidth() - totalLength) / 2f;
        // This is the vertical middle of the band that getItemOffsets reserves below the items.
        float y = parent.getHeight() - indicatorHeight / 2f;

        paint.setColor(colorInactive);
        float step = itemLength + itemPadding;
        for (int index = 0; index < itemCount; index++)
        {
            float x = startX + index * step;
            canvas.drawLine(x, y, x + itemLength, y, paint);
        }

        // the page in view and how far it has been dragged out of view
        LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
        int activePosition = layoutManager.findFirstVisibleItemPosition();
        if (activePosition == RecyclerView.NO_POSITION)
        {
            return;
        }
        View activeChild = layoutManager.findViewByPosition(activePosition);
        float progress = 0f;
        if (activeChild != null && activeChild.getWidth() > 0)
        {
            progress = Math.min(1f, Math.max(0f, -activeChild.getLeft() / (float) activeChild.getWidth()));
        }

        // The active line is drawn after the dim lines so that it lies over them.
        paint.setColor(colorActive);
        float x = startX + (activePosition + progress) * step;
        canvas.drawLine(x, y, x + itemLength, y, paint);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        super.getItemOffsets(outRect, view, parent, state);
        // The offset is applied to every item, so the row grows by indicatorHeight and the lines
        // stay clear of the item content.
        outRect.bottom = indicatorHeight;
    }
}
