/*
 * Feeds every touch event to one GestureDetector whose fling callback picks the direction;
 * onSwipeLeft and onSwipeRight do nothing here and are meant to be overridden.
 */
package tech.velnovel.babyquran;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Calls onSwipeLeft or onSwipeRight on a horizontal fling. Only the fling is consumed, so a tap
 * still reaches the view's click listener.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

  private static final int SWIPE_THRESHOLD = 100;
  private static final int SWIPE_VELOCITY_THRESHOLD = 100;

  private final GestureDetector gestureDetector =
      new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
          float diffX = e2.getX() - e1.getX();
          // A swipe must be more horizontal than vertical, cover over 100 px and move faster than
          // 100 px/s: a fling from x 300 to 50 at constant y gives diffX -250 and calls
          // onSwipeLeft.
          if (Math.abs(diffX) > Math.abs(e2.getY() - e1.getY()) && Math.abs(diffX) > SWIPE_THRESHOLD
              && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
            if (diffX > 0) {
              onSwipeRight();
            } else {
              onSwipeLeft();
            }
            return true;
          }
          return false;
        }
      });

  public boolean onTouch(View v, MotionEvent event) {
    return gestureDetector.onTouchEvent(event);
  }

  public void onSwipeLeft() {}

  public void onSwipeRight() {}
}
