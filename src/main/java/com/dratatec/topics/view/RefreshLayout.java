package com.dratatec.topics.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

/**
 * SwipeRefreshLayout that also loads more: pulling up when its list shows its last row calls
 * OnLoadListener.onLoad(), once, until setLoading(false).
 */
public class RefreshLayout extends SwipeRefreshLayout {
    private final int mTouchSlop;
    private OnLoadListener mOnLoadListener;
    private boolean isLoading = false;
    private float mDownY;

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = event.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_UP && mDownY - event.getRawY() > mTouchSlop && canLoad()) {
            setLoading(true);
            mOnLoadListener.onLoad();
        }
        return super.dispatchTouchEvent(event);
    }

    private boolean canLoad() {
        AbsListView list = getListView();
        return mOnLoadListener != null && !isLoading && list != null && list.getAdapter() != null
                && list.getCount() > 0 && list.getLastVisiblePosition() == list.getCount() - 1;
    }

    private AbsListView getListView() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof AbsListView) {
                return (AbsListView) getChildAt(i);
            }
        }
        return null;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    public void setOnLoadListener(OnLoadListener loadListener) {
        mOnLoadListener = loadListener;
    }

    public interface OnLoadListener {
        void onLoad();
    }
}
