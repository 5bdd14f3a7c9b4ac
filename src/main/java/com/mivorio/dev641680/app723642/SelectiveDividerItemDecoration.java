/*
 * Reserves spacing between RecyclerView items and draws the theme's list divider only above items
 * whose view holder asks for one. getItemOffsets and onDraw both call isDividable, so the space
 * reserved and the divider painted stay in step. The drawable, padding, offset and orientation are
 * fixed in the constructor and shared by both passes.
 */
package com.mivorio.dev641680.app723642;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Add padding between items in RecyclerView
 * The divider is selectively drawn for only between items
 * that have the DividerFilter interface (i.e. the view holder)
 * implemented.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * An interface implemented by RecyclerView.ViewHolder
     * for the items that require the divider to be drawn above
     * it.
     */
    public interface DividerFilter {
        boolean shouldDivide();
    }

    /**
     * Result for view holders that do not implement DividerFilter; it is false here, so unmarked
     * items get no divider.
     */
    private boolean drawUnmarked;
    private Drawable divider;
    private int orientation;
    private boolean includeFirstItem;
    private int padding;
    /**
     * Extra gap before the item at the leading position and after the last item; it starts equal
     * to padding.
     */
    private int offset;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Loads the theme's listDivider drawable; getItemOffsets and onDraw later read its
        // intrinsic size.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{ android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager orientations are accepted; any other value throws
        // before any field is set.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }

        this.drawUnmarked = false;
        this.orientation = orientation;
        this.includeFirstItem = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        offset = padding;
    }


    private boolean isDividable(View v, RecyclerView r) {
        final RecyclerView.ViewHolder vh = r.getChildViewHolder(v);
        if (vh instanceof DividerFilter)
        {
            final DividerFilter df = (DividerFilter)vh;
            return df.shouldDivide();
        }
        else
            return this.drawUnmarked;
    }

    @Override public void getItemOffsets(Rect outRect, View view,
                                         RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildLayoutPosition(view);
        int nrItems = parent.getAdapter().getItemCount();

        int before = 0;
        int after = 0;
        // With includeFirstItem true, position 1 gets the leading offset, otherwise position 0.
        // Any other position gets a trailing offset only if it is the adapter's last item.
        if (pos == (this.includeFirstItem ? 1 : 0))
        {
            before = offset;
        }
        else
        {
            if (pos == (parent.getAdapter().getItemCount() - 1))
            {
                after = offset;
            }
        }
        // Position 0 never gets divider space. Example: vertical, padding 16, offset 16, divider
        // height 2, includeFirstItem true, dividable position 1 that is not last: before is 16 +
        // 16 = 32, so the top inset is 34 and the bottom inset is 0.
        if (pos > 0 && isDividable(view, parent))
        {
            before += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {

                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, before + divider.getIntrinsicHeight(), 0, after);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(before + divider.getIntrinsicWidth(), 0,  after, 0);
            }
        }
        else
        {
            // Items without a divider keep only the leading or trailing gap.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, before, 0, after);
            } else {
                outRect.set(before, 0, after, 0);
            }
        }
    }

    @Override public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left, right, top, bottom;

        if (orientation == LinearLayoutManager.VERTICAL) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int dividerThickness = divider.getIntrinsicHeight();

            // Starts at child index 1, so the first visible child never gets a divider, even when
            // it is not adapter position 0.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                if (isDividable(child, parent)) {


                    // Rounding the translation lets the divider follow a child while it animates.
                    int translationY = (int) (child.getTranslationY() + 0.5f);
                    // The divider's leading edge sits at the start of the child's decorated area;
                    // the reserved padding falls between divider and child.
                    top = parent.getLayoutManager().getDecoratedTop(child) + translationY;
                    bottom = top + dividerThickness;
                    // The divider spans the parent's width inside its left and right padding.
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);

                }
            }
        } else {
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int dividerThickness = divider.getIntrinsicHeight();

            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                if (isDividable(child, parent)) {

                    int translationX = (int) (child.getTranslationX() + 0.5f);
                    // Mirrors the vertical case: the divider starts at the child's decorated left
                    // edge and spans the height inside the parent's padding.
                    left = parent.getLayoutManager().getDecoratedLeft(child) + translationX;
                    right = left + dividerThickness;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);

                }
            }
        }

    }
}
