// Stand-in for cptr's PtrFrameLayout (com.chanven.lib.cptr): pull to refresh. Its first child is the
// content; pulling it down from its top moves it by half the finger's way, and a pull past 64 dp starts
// a refresh (at once with setPullToRefresh(true), else on release): the content stays down and the
// handler's onRefreshBegin runs until refreshComplete() brings it back.
package com.chanven.lib.cptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class PtrFrameLayout extends FrameLayout {
    private final int touchSlop;
    private final float refreshOffset;
    private PtrDefaultHandler handler;
    private boolean pullToRefresh;
    private boolean refreshing;
    private boolean dragging;
    private float downY;

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A fixed 64 dp, whereas the real layout measures its refresh point from its header's
        // height.
        refreshOffset = 64 * context.getResources().getDisplayMetrics().density;
    }

    public void setPtrHandler(PtrDefaultHandler handler) {
        this.handler = handler;
    }

    public void setPullToRefresh(boolean pullToRefresh) {
        this.pullToRefresh = pullToRefresh;
    }

    public void refreshComplete() {
        refreshing = false;
        View content = getContent();
        if (content != null) {
            content.animate().translationY(0f).start();
        }
    }

    private View getContent() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                View content = getContent();
                if (!refreshing && handler != null && content != null && ev.getY() - downY > touchSlop
                        && handler.checkCanDoRefresh(this, content)) {
                    dragging = true;
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View content = getContent();
        if (content == null || handler == null || refreshing) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Always halves the pull, whereas the real layout divides it by a resistance that
                // can be set.
                float offset = Math.max(0f, (ev.getY() - downY) / 2f);
                content.setTranslationY(offset);
                if (pullToRefresh && offset >= refreshOffset) {
                    startRefresh(content);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (content.getTranslationY() >= refreshOffset) {
                    startRefresh(content);
                } else {
                    content.animate().translationY(0f).start();
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void startRefresh(View content) {
        refreshing = true;
        dragging = false;
        content.animate().translationY(refreshOffset).start();
        handler.onRefreshBegin(this);
    }
}
