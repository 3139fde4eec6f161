package com.galdavik.remotexanywhere;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Hands a press on to the listener at once, again after the initial interval and then every
 * normal interval while the view is held, until ACTION_UP or ACTION_CANCEL, which it also hands on.
 */
public class RepeatListener implements View.OnTouchListener {
    private final Handler mHandler = new Handler();
    private final int mInitialInterval;
    private final int mNormalInterval;
    private final View.OnTouchListener mListener;
    private View mView;
    private MotionEvent mDownEvent;

    private final Runnable mRepeat = new Runnable() {
        @Override
        public void run() {
            mHandler.postDelayed(this, mNormalInterval);
            mListener.onTouch(mView, mDownEvent);
        }
    };

    public RepeatListener(int initialInterval, int normalInterval, View.OnTouchListener listener) {
        mInitialInterval = initialInterval;
        mNormalInterval = normalInterval;
        mListener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mHandler.removeCallbacks(mRepeat);
                mView = view;
                mDownEvent = MotionEvent.obtain(event);
                mHandler.postDelayed(mRepeat, mInitialInterval);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mHandler.removeCallbacks(mRepeat);
                break;
        }
        return mListener.onTouch(view, event);
    }
}
