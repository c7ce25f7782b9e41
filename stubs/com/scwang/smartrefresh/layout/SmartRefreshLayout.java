/*
 * Stand-in for com.scwang.smartrefresh.layout.SmartRefreshLayout of the SmartRefreshLayout 1.0.x
 * library (com.scwang.smartrefresh:SmartRefreshLayout), which no registry available to this build
 * serves. It keeps the library's class name, its RefreshLayout methods that this app calls and
 * their behaviour: pull down at the top to refresh, reach or pull up at the end to load more. It
 * draws no header or footer; the content itself moves with the pull.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.core.view.ScrollingView;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Hosts its first child as the content. The scrolling view inside it (the content itself or its
 * first RecyclerView / list / scroll view) decides whether the content is at its top or end.
 * A refresh or load-more lasts until the matching finish call.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private static final int STATE_NONE = 0;
    private static final int STATE_REFRESHING = 1;
    private static final int STATE_LOADING = 2;
    private static final int DRAG_DOWN = 1;
    private static final int DRAG_UP = -1;
    /**
     * The content moves half as far as the finger.
     */
    private static final float DRAG_RATE = 0.5f;

    private OnRefreshListener refreshListener;
    private OnLoadmoreListener loadmoreListener;
    private boolean enableRefresh = true;
    private boolean enableAutoLoadmore = true;
    private boolean enableLoadmoreWhenContentNotFull = true;
    private boolean noMoreData = false;
    private float footerTriggerRate = 1f;
    private int state = STATE_NONE;
    /**
     * Counts started refreshes and loads, so a delayed finish cannot end a later one.
     */
    private int session = 0;

    private int headerHeight;
    private int footerHeight;
    private int touchSlop;
    private View content;
    private View scrollTarget;
    private float downY;
    private int dragMode = 0;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        headerHeight = (int) (60 * density);
        footerHeight = (int) (50 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (content != null) {
            return;
        }
        content = child;
        scrollTarget = findScrollTarget(child);
        if (scrollTarget == null) {
            scrollTarget = child;
        }
        // Auto load-more follows a RecyclerView; other content loads on a pull up.
        if (scrollTarget instanceof RecyclerView) {
            ((RecyclerView) scrollTarget).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (dy > 0) {
                        autoLoadmore();
                    }
                }
            });
        }
    }

    private static View findScrollTarget(View view) {
        if (view instanceof ScrollingView || view instanceof AbsListView || view instanceof ScrollView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findScrollTarget(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private boolean canRefresh() {
        return enableRefresh && refreshListener != null && state == STATE_NONE && content != null;
    }

    private boolean canLoadmore() {
        return loadmoreListener != null && !noMoreData && state == STATE_NONE && content != null;
    }

    /**
     * With auto load-more on, scrolling a full list to its end starts a load-more.
     */
    private void autoLoadmore() {
        if (enableAutoLoadmore && canLoadmore() && scrollTarget.canScrollVertically(-1)
                && !scrollTarget.canScrollVertically(1)) {
            startLoadmore();
        }
    }

    /**
     * Picks the pull direction once the finger has moved past the touch slop, or 0 for none.
     */
    private int dragModeFor(float dy) {
        if (Math.abs(dy) < touchSlop) {
            return 0;
        }
        if (dy > 0 && canRefresh() && !scrollTarget.canScrollVertically(-1)) {
            return DRAG_DOWN;
        }
        if (dy < 0 && canLoadmore() && !scrollTarget.canScrollVertically(1)
                && (enableLoadmoreWhenContentNotFull || scrollTarget.canScrollVertically(-1))) {
            return DRAG_UP;
        }
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragMode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == 0) {
                    dragMode = dragModeFor(ev.getY() - downY);
                }
                break;
        }
        return dragMode != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragMode = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (dragMode == 0) {
                    dragMode = dragModeFor(dy);
                }
                float max = Math.max(headerHeight, footerHeight * footerTriggerRate) * 2;
                if (dragMode == DRAG_DOWN) {
                    content.setTranslationY(Math.min(Math.max(dy * DRAG_RATE, 0), max));
                } else if (dragMode == DRAG_UP) {
                    content.setTranslationY(Math.max(Math.min(dy * DRAG_RATE, 0), -max));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release(ev.getActionMasked() == MotionEvent.ACTION_UP);
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void release(boolean up) {
        int mode = dragMode;
        dragMode = 0;
        if (mode == 0 || content == null) {
            return;
        }
        float offset = content.getTranslationY();
        if (up && mode == DRAG_DOWN && offset >= headerHeight && canRefresh()) {
            // The content stays lowered by the header height while refreshing.
            content.animate().translationY(headerHeight).setDuration(200).start();
            state = STATE_REFRESHING;
            session++;
            refreshListener.onRefresh(this);
        } else if (up && mode == DRAG_UP && -offset >= footerHeight * footerTriggerRate && canLoadmore()) {
            content.animate().translationY(0).setDuration(200).start();
            startLoadmore();
        } else {
            content.animate().translationY(0).setDuration(200).start();
        }
    }

    private void startLoadmore() {
        state = STATE_LOADING;
        session++;
        loadmoreListener.onLoadmore(this);
    }

    /**
     * Ends the given state now, or after delayed ms if the same session is still running then.
     */
    private void finish(final int which, int delayed) {
        final int started = session;
        Runnable end = new Runnable() {
            @Override
            public void run() {
                if (state == which && session == started) {
                    state = STATE_NONE;
                    if (content != null) {
                        content.animate().translationY(0).setDuration(200).start();
                    }
                }
            }
        };
        if (delayed > 0) {
            postDelayed(end, delayed);
        } else {
            end.run();
        }
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadmoreListener(OnLoadmoreListener listener) {
        loadmoreListener = listener;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh(int delayed) {
        finish(STATE_REFRESHING, delayed);
        return this;
    }

    @Override
    public RefreshLayout finishRefresh(boolean success) {
        finish(STATE_REFRESHING, 0);
        return this;
    }

    @Override
    public RefreshLayout finishLoadmore(int delayed) {
        finish(STATE_LOADING, delayed);
        return this;
    }

    @Override
    public RefreshLayout finishLoadmore(boolean success) {
        finish(STATE_LOADING, 0);
        return this;
    }

    @Override
    public RefreshLayout finishLoadmoreWithNoMoreData() {
        noMoreData = true;
        finish(STATE_LOADING, 0);
        return this;
    }

    @Override
    public RefreshLayout resetNoMoreData() {
        noMoreData = false;
        return this;
    }

    @Override
    public RefreshLayout setEnableRefresh(boolean enable) {
        enableRefresh = enable;
        return this;
    }

    @Override
    public RefreshLayout setEnableAutoLoadmore(boolean enable) {
        enableAutoLoadmore = enable;
        return this;
    }

    @Override
    public RefreshLayout setEnableLoadmoreWhenContentNotFull(boolean enable) {
        enableLoadmoreWhenContentNotFull = enable;
        return this;
    }

    @Override
    public RefreshLayout setFooterTriggerRate(float rate) {
        footerTriggerRate = rate;
        return this;
    }
}
