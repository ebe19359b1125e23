/*
 * Lets a subclass set spacing per adapter position. The layout callback asks the abstract
 * getItemOffsets(int) for a Decoration and copies its four gaps into the item's outRect. onDraw
 * asks again for each visible child and fills those gaps when the answer is a ColorDecoration.
 * Both callbacks query the same position separately, so the painted area matches the reserved
 * space only if the answer stays the same.
 */
package com.daldanex.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Item decoration decided per position: getItemOffsets(position) gives the gaps around the item,
 * and a ColorDecoration also paints those gaps in its colour.
 */
public abstract class UniversalItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * One Paint shared by all items, its colour reset for each child.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public abstract Decoration getItemOffsets(int position);

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Views being removed have no adapter position; they, and a null Decoration, get no gaps.
        Decoration decoration = position == RecyclerView.NO_POSITION ? null : getItemOffsets(position);
        if (decoration != null) {
            outRect.set(decoration.left, decoration.top, decoration.right, decoration.bottom);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            Decoration decoration = getItemOffsets(position);
            // A plain Decoration reserves space but paints nothing, so the list background shows
            // through.
            if (!(decoration instanceof ColorDecoration)) {
                continue;
            }
            mPaint.setColor(((ColorDecoration) decoration).decorationColor);
            int left = child.getLeft(), top = child.getTop(), right = child.getRight(), bottom = child.getBottom();
            // The top and bottom strips span the corners and the side strips only the item's
            // height, so no area is painted twice. Example: child left 100 and decoration.left 8
            // give a left strip from 92 to 100.
            c.drawRect(left - decoration.left, top - decoration.top, right + decoration.right, top, mPaint);
            c.drawRect(left - decoration.left, bottom, right + decoration.right, bottom + decoration.bottom, mPaint);
            c.drawRect(left - decoration.left, top, left, bottom, mPaint);
            c.drawRect(right, top, right + decoration.right, bottom, mPaint);
        }
    }

    /**
     * Gaps in pixels around an item.
     */
    public static class Decoration {
        public int left, top, right, bottom;
    }

    /**
     * Gaps painted in decorationColor.
     */
    public static class ColorDecoration extends Decoration {
        public int decorationColor;
    }
}
