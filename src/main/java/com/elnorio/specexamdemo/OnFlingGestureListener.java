/*
 * Turns touch events on a view into five callbacks: four swipe directions and a long press.
 * onTouch hands every event to one GestureDetector, whose inner listener sorts flings by direction
 * and calls the abstract methods that a subclass supplies.
 */
package com.elnorio.specexamdemo;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class OnFlingGestureListener implements View.OnTouchListener {

    private final GestureDetector gdt = new GestureDetector(new GestureListener());

    public OnFlingGestureListener() {
        super();
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // The detector's result is returned as is. Because onDown always returns true, the down
        // event counts as consumed, so the view keeps receiving the rest of the gesture.
        return gdt.onTouchEvent(event);
    }

    public abstract void onRightToLeft();
    public abstract void onLeftToRight();
    public abstract void onBottomToTop();
    public abstract void onTopToBottom();
    public abstract void onLongPression();

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_MIN_DISTANCE = 30;
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            // Horizontal checks come first, so a diagonal fling that passes on both axes is
            // reported as horizontal. Example: x going from 200 to 150 with velocityX -400 gives
            // 50 > 30 and 400 > 100, so onRightToLeft fires.
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                onRightToLeft();
                result = true;
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                onLeftToRight();
                result = true;
            } else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                onBottomToTop();
                result = true;
            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                onTopToBottom();
                result = true;
            }

            return result;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(final MotionEvent e) {
            onLongPression();
        }

    }

}
