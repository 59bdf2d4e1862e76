/*
 * List view that grows a zero-height header when the user drags down at the top, and grows the
 * footer's bottom margin when the user drags up at the bottom. onTouchEvent tracks each move's
 * vertical delta, damped by OFFSET_RADIO. On release, a header taller than its resting height
 * starts a refresh, and a footer margin beyond pullLoadDelta starts a load; anything less springs
 * back to zero. onRefresh and onLoadMore are called once per start, and the caller ends them with
 * stopRefresh and stopLoadMore; until then, further pulls of that kind are ignored.
 */
package com.misavan.hapseemate.ui.old.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.misavan.hapseemate.R;

/**
 * ListView with pull-down refresh (a header showing the last refresh time) and load-more (a footer:
 * pulled up, clicked, or reached by scrolling when auto-load is on).
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
    public static final int STATE_NORMAL = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_LOADING = 2;
    /**
     * Divides finger movement, so the header or footer moves 1 px for every 1.8 px dragged; e.g. a
     * 90 px drag grows the header by 50 px.
     */
    private static final float OFFSET_RADIO = 1.8f;

    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private XListViewListener listener;
    private final LinearLayout headerContent;
    private final ProgressBar headerProgress;
    private final TextView headerTime;
    private final LinearLayout footerContent;
    private final ProgressBar footerProgress;
    private final TextView footerHint;
    /**
     * Resting height of the header while refreshing, the height a pull must exceed to start a
     * refresh, and the footer's minimum height (60dp).
     */
    private final int headerHeight;
    /**
     * Footer margin that a pull-up must exceed to reach STATE_READY (50dp).
     */
    private final int pullLoadDelta;

    private boolean pullRefresh = true;
    private boolean pullLoad = true;
    private boolean autoLoad = false;
    private boolean refreshing = false;
    private int footerState = STATE_NORMAL;
    /**
     * Raw screen Y of the previous event, so each move adds only its own delta; set back to -1
     * when the gesture ends.
     */
    private float lastY = -1;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        headerHeight = (int) (60 * density);
        pullLoadDelta = (int) (50 * density);

        LinearLayout header = new LinearLayout(context);
        headerContent = new LinearLayout(context);
        headerContent.setGravity(Gravity.CENTER);
        headerProgress = new ProgressBar(context);
        headerProgress.setVisibility(GONE);
        headerTime = new TextView(context);
        headerContent.addView(headerProgress);
        headerContent.addView(headerTime);
        // Header content starts at zero height; setHeaderHeight changes this layout height to pull
        // it open.
        header.addView(headerContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // Added as not selectable, so header and footer rows take no selection as list items.
        addHeaderView(header, null, false);

        LinearLayout footer = new LinearLayout(context);
        footerContent = new LinearLayout(context);
        footerContent.setGravity(Gravity.CENTER);
        footerContent.setMinimumHeight(headerHeight);
        footerProgress = new ProgressBar(context);
        footerHint = new TextView(context);
        footerContent.addView(footerProgress);
        footerContent.addView(footerHint);
        footer.addView(footerContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);
        // Tapping the footer starts a load the same way a pull or auto-load does.
        footerContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        setFooterState(STATE_NORMAL);
        // The list listens to its own scrolling to drive auto-load in onScroll.
        super.setOnScrollListener(this);
    }

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefresh = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoad = enable;
        // Turning this off also stops pulls, taps and auto-load from loading, since startLoadMore
        // checks pullLoad.
        footerContent.setVisibility(enable ? VISIBLE : GONE);
        if (enable) setFooterState(STATE_NORMAL);
    }

    public void setAutoLoadEnable(boolean enable) {
        autoLoad = enable;
    }

    public void setRefreshTime(String time) {
        headerTime.setText(time);
    }

    /**
     * Acts only during a refresh; hides the spinner and collapses the header back to zero.
     */
    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
            headerProgress.setVisibility(GONE);
            setHeaderHeight(0);
        }
    }

    public void stopLoadMore() {
        if (footerState == STATE_LOADING) {
            setFooterState(STATE_NORMAL);
        }
    }

    public int getFooterViewState() {
        return footerState;
    }

    private void setFooterState(int state) {
        footerState = state;
        footerProgress.setVisibility(state == STATE_LOADING ? VISIBLE : GONE);
        // Loading shows the spinner and a string resource; ready and normal show fixed symbol
        // hints instead.
        footerHint.setText(state == STATE_LOADING ? getContext().getString(R.string.dialog_loading) : state == STATE_READY ? "\u2191" : "\u22ef");
    }

    /**
     * Ignores a second start while one is running or when loading is off. The footer margin drops
     * back to zero before the listener is told.
     */
    private void startLoadMore() {
        if (!pullLoad || footerState == STATE_LOADING) return;
        setFooterState(STATE_LOADING);
        setFooterMargin(0);
        if (listener != null) listener.onLoadMore();
    }

    private int getHeaderHeight() {
        return headerContent.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        // Negative heights clamp to zero, so dragging back past the top just closes the header.
        headerContent.getLayoutParams().height = Math.max(0, height);
        headerContent.requestLayout();
    }

    private int getFooterMargin() {
        return ((LinearLayout.LayoutParams) footerContent.getLayoutParams()).bottomMargin;
    }

    private void setFooterMargin(int margin) {
        ((LinearLayout.LayoutParams) footerContent.getLayoutParams()).bottomMargin = Math.max(0, margin);
        footerContent.requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // Pull-to-refresh is checked before pull-to-load. It needs the first row showing,
                // and either an open header or a downward move; moving up while open shrinks it.
                // setSelection(0) keeps the list pinned to the top while the header grows.
                if (pullRefresh && !refreshing && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || dy > 0)) {
                    setHeaderHeight((int) (getHeaderHeight() + dy / OFFSET_RADIO));
                    setSelection(0);
                } else if (pullLoad && footerState != STATE_LOADING && getLastVisiblePosition() == getCount() - 1
                        && (getFooterMargin() > 0 || dy < 0)) {
                    // Dragging up (negative dy) grows the margin; e.g. margin 40 and dy -27 gives
                    // 40 + 15 = 55, which is above a 50 px delta, so the footer shows ready.
                    setFooterMargin((int) (getFooterMargin() - dy / OFFSET_RADIO));
                    setFooterState(getFooterMargin() > pullLoadDelta ? STATE_READY : STATE_NORMAL);
                }
                break;
            // Up, cancel and any other action end the gesture, and the header and footer settle
            // here.
            default:
                lastY = -1;
                if (getHeaderHeight() > 0 && !refreshing) {
                    // Released past the resting height, the header snaps to that height and the
                    // refresh starts; released shorter, it closes.
                    if (getHeaderHeight() > headerHeight) {
                        refreshing = true;
                        headerProgress.setVisibility(VISIBLE);
                        setHeaderHeight(headerHeight);
                        if (listener != null) listener.onRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                if (getFooterMargin() > 0) {
                    // READY was set during the last move, so releasing after a far enough pull
                    // starts loading; otherwise the margin springs back.
                    if (footerState == STATE_READY) {
                        startLoadMore();
                    } else {
                        setFooterMargin(0);
                    }
                }
                break;
        }
        // The list still gets every event, so normal scrolling and item clicks keep working
        // alongside the pulls.
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Reaching the footer below at least one row loads more by itself when auto-load is on.
        if (autoLoad && totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            startLoadMore();
        }
    }
}
