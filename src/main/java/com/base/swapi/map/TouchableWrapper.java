package com.base.swapi.map;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Frame layout that reports the touch phases of every gesture inside it to a listener, without
 * changing how its children receive those events.
 */
public class TouchableWrapper extends FrameLayout {

    public interface OnTouchListener {
        void onTouch();
        void onMove();
        void onRelease();
    }

    private OnTouchListener onTouchListener;


    public TouchableWrapper(Context context) {
        super(context);
    }

    public void setTouchListener(OnTouchListener listener){
        onTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // The action is not masked, so multi-pointer actions match no case and are not reported; a
        // cancelled gesture is reported as a release.
        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN:
                onTouchListener.onTouch();
                break;

            case MotionEvent.ACTION_MOVE:
               onTouchListener.onMove();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onTouchListener.onRelease();
                break;
        }

        return super.dispatchTouchEvent(ev);
    }
}
