/*
 * Reserves a gap below each RecyclerView row in getItemOffsets and paints the theme's divider
 * drawable into that gap in onDraw, both sized by the drawable's intrinsic height.
 */
package utilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider (android:listDivider) below every row of a vertical RecyclerView.
 * Every caller passes VERTICAL as the orientation.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private final Drawable mDivider;

    public DividerItemDecoration(Context context, int orientation) {
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        // Index 0 is the single attribute in ATTRS, listDivider.
        mDivider = a.getDrawable(0);
        // A TypedArray must be recycled once the drawable has been read from it.
        a.recycle();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts below the row's bottom margin and moves with its translationY, so
            // it follows rows while they animate; e.g. bottom 100, margin 4 and translation 2.4
            // give a top of 106.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            mDivider.setBounds(parent.getPaddingLeft(), top,
                    parent.getWidth() - parent.getPaddingRight(), top + mDivider.getIntrinsicHeight());
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom gets an offset, equal to the height onDraw paints, so the divider never
        // overlaps the next row.
        outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
    }
}
