/*
 * Wraps content in a FrameLayout that shows every dispatched touch event to an optional listener
 * before normal dispatch. The listener therefore sees touches even when a child, such as a map,
 * consumes them. Its return value is ignored and the event always reaches super.
 */
package com.zallavio.geoking.controls;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class MapWrapperLayout extends FrameLayout {

    public MapWrapperLayout(Context context) {
        super(context);
    }

    /**
     * This is the layout's own listener type, so setOnTouchListener below overloads View's method
     * rather than overriding it.
     */
    private OnTouchListener mOnTouchListener;

    public interface OnTouchListener {
        boolean onTouch(View view, MotionEvent event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mOnTouchListener != null) {
            mOnTouchListener.onTouch(this, ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Register a callback to be invoked when a touch event is dispatched to this layout.
     */
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        mOnTouchListener = onTouchListener;
    }
}
