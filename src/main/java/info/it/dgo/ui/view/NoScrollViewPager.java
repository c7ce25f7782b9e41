package info.it.dgo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.Map;

/**
 * ViewPager whose swiping can be turned off and whose height follows the content of the current
 * page, so it can sit inside a scroll view. Pages report their content view through
 * setViewForPosition.
 */
public class NoScrollViewPager extends ViewPager {

    private boolean scroll = true;
    private Map<Integer, View> pageViews = new HashMap<>();
    /**
     * Page whose view sets the height, chosen by resetHeight.
     */
    private int current = 0;

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * False stops swipes from changing the page; setCurrentItem still works.
     */
    public void setScroll(boolean scroll) {
        this.scroll = scroll;
    }

    /**
     * Remembers the content view of a page. When it is the current page the height is
     * measured again.
     */
    public void setViewForPosition(View view, int position) {
        pageViews.put(position, view);
        if (position == current) {
            requestLayout();
        }
    }

    /**
     * Makes the view remembered for position set the pager's height.
     */
    public void resetHeight(int position) {
        current = position;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View view = pageViews.get(current);
        if (view != null) {
            // The page is measured at the pager's width with no height limit, and that height
            // becomes the pager's own.
            int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            int childWidthSpec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? widthMeasureSpec : MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY);
            view.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int height = view.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scroll && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scroll && super.onInterceptTouchEvent(ev);
    }
}
