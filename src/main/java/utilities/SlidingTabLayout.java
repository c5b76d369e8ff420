/*
 * Builds one centred TextView per adapter page in setViewPager, each tap moving the pager to its
 * page, and draws a coloured bar under the current page's tab in onDraw. The pager, colorizer and
 * even-distribution flag are fields shared between setup and drawing. setDistributeEvenly only
 * affects tabs built after it, so it must come before setViewPager, and a colorizer must be set
 * before the first draw with a pager attached.
 */
package utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The row of tabs over a ViewPager: one tab per page, titled with the page title. A tap selects
 * the page, and the selected tab is underlined in the colour the TabColorizer gives for it.
 */
public class SlidingTabLayout extends LinearLayout {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final Paint paint = new Paint();
    private boolean distributeEvenly;
    private TabColorizer colorizer;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default; clearing that flag lets the indicator bar be
        // painted.
        setWillNotDraw(false);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        colorizer = tabColorizer;
    }

    public void setViewPager(final ViewPager pager) {
        viewPager = pager;
        // Drops tabs of any earlier pager so each child index keeps matching its page position,
        // which onDraw relies on.
        removeAllViews();
        // 12dp in pixels; e.g. density 2.0 gives 24 px above and below each title.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tab.setPadding(0, padding, 0, padding);
            // A final copy, because the anonymous listener cannot capture the changing loop
            // variable.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Evenly: width 0 with weight 1 splits the row equally among tabs; otherwise each tab
            // is as wide as its title.
            addView(tab, distributeEvenly ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
                    : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only asks for a redraw; onDraw reads the selected position from the pager
                // itself.
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing to draw before a pager is attached.
        if (viewPager == null) return;
        int position = viewPager.getCurrentItem();
        View tab = getChildAt(position);
        paint.setColor(colorizer.getIndicatorColor(position));
        // A 3dp bar flush with the bottom edge, spanning the selected tab from its left to its
        // right.
        float thickness = 3 * getResources().getDisplayMetrics().density;
        canvas.drawRect(tab.getLeft(), getHeight() - thickness, tab.getRight(), getHeight(), paint);
    }
}
