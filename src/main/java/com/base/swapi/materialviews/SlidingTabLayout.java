/*
 * setViewPager rebuilds the strip with one centred TextView per adapter page, each click moving
 * the pager, then selects the current page and follows page changes. select marks only the
 * matching tab as selected and stores the index that dispatchDraw uses to paint a bar under that
 * tab in the colorizer's colour. Call setDistributeEvenly before setViewPager, because the flag is
 * read only while tabs are added.
 */
package com.base.swapi.materialviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: a tab per page title; the selected tab is underlined in the colour
 * the TabColorizer gives for it.
 */
public class SlidingTabLayout extends LinearLayout {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private boolean distributeEvenly;
    private TabColorizer tabColorizer;
    private int selected;
    private final Paint paint = new Paint();

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        // Invalidates so the bar is repainted in the new colour.
        invalidate();
    }

    public void setViewPager(final ViewPager viewPager) {
        removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // 12 dp in pixels, e.g. 24 px at density 2.0.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share; otherwise each tab wraps its
            // title.
            addView(tab, distributeEvenly ? new LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
                    : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        select(viewPager.getCurrentItem());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
    }

    private void select(int position) {
        selected = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the bar lies on top of the selected tab.
        super.dispatchDraw(canvas);
        // getChildAt returns null for an index out of range, e.g. when there are no tabs, and then
        // no bar is drawn.
        View tab = getChildAt(selected);
        if (tab != null && tabColorizer != null) {
            paint.setColor(tabColorizer.getIndicatorColor(selected));
            // 3 dp in pixels, e.g. 9 px at density 3, so the bar spans the tab's left to right
            // over the bottom 9 px.
            float thickness = 3 * getResources().getDisplayMetrics().density;
            canvas.drawRect(tab.getLeft(), getHeight() - thickness, tab.getRight(), getHeight(), paint);
        }
    }
}
