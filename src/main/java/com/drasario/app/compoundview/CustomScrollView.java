package com.drasario.app.compoundview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.widget.NestedScrollView;

/**
 * A scroll view that tells its listener when it has been scrolled to the bottom. A NestedScrollView,
 * so that a RecyclerView inside it lays out all its rows, not just a screenful.
 */
public class CustomScrollView extends NestedScrollView {
    public interface OnBottomReachedListener {
        void onBottomReached();
    }

    private OnBottomReachedListener onBottomReachedListener;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener) {
        this.onBottomReachedListener = onBottomReachedListener;
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        View content = getChildAt(0);
        if (onBottomReachedListener != null && content != null && content.getBottom() <= getHeight() + getScrollY()) {
            onBottomReachedListener.onBottomReached();
        }
    }
}
