/*
 * Turns touch gestures on an XSheetView into scrolling, flinging, pinch zoom and row taps, keeping
 * the scroll position in a Scroller. onTouchEvent feeds each event to both detectors. Scroll and
 * fling move the Scroller within 0 to the view's max scroll and ask the view to redraw. Zoom lives
 * in the static SStore.Zoom, and taps and long presses dispatch "action_click" with the row under
 * the finger.
 */
package com.torratix.xlssearcher.sheet;

import android.content.Context;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Scroller;

import androidx.annotation.NonNull;

import com.torratix.xlssearcher.store.ClickInfo;
import com.torratix.xlssearcher.store.SStore;

class ScrollHelper {
  private static final float MAX_ZOOM = 20F;

  private XSheetView mView;
  private ScaleGestureDetector scaleDetector;
  private GestureDetector moveDetector;
  Scroller scroller;

  private boolean mActionDown;
  private boolean mActionMove;
  private boolean mActionUp;

  ScrollHelper(@NonNull XSheetView view) {
    Context context = view.getContext();
    mView = view;

    scaleDetector = new ScaleGestureDetector(context,
        new ScaleGestureDetector.SimpleOnScaleGestureListener() {
          @Override
          public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            float x = detector.getFocusX();
            float y = detector.getFocusY();
            zoomBy(scaleFactor, x, y);
            return super.onScale(detector);
          }

          @Override
          public void onScaleEnd(ScaleGestureDetector detector) {
            // The value saved when a pinch ends is the base that the next pinch multiplies.
            SStore.PreviousZoom = SStore.Zoom;
            super.onScaleEnd(detector);
          }
        });

    moveDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                              float distanceY) {
        // Dividing by zoom turns screen pixels into sheet units: at zoom 2, a 100 px drag scrolls
        // 50.
        scrollBy((int) (distanceX / SStore.Zoom), (int) (distanceY / SStore.Zoom));
        return super.onScroll(e1, e2, distanceX, distanceY);
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                             float velocityY) {
        // Velocities are negated inside fling so the sheet moves with the finger, bounded by 0 and
        // the max scroll.
        flingBy((int) velocityX, (int) velocityY);
        return super.onFling(e1, e2, velocityX, velocityY);
      }

      @Override
      public void onLongPress(MotionEvent e) {
        performOnClick(e, true);
        super.onLongPress(e);
      }

      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        performOnClick(e, false);
        return super.onSingleTapUp(e);
      }
    });

    scroller = new Scroller(context);
  }

  public void resetSurfaceView() {
    // Methods that read mView must not run after this.
    mView = null;
  }

  private void performOnClick(MotionEvent e, boolean isLongPress) {
    final float y = e.getY();
    // A negative row number means no row under the point, and no click is sent.
    final int rowNum = mView.xAdapter.getIndexByPoint(y, scroller.getCurrY());

    if (rowNum >= 0) {
      SStore.getInstance().dispatch("action_click", new ClickInfo(e.getX(), y, rowNum, isLongPress));
    }
  }

  void resetScrollerPos() {
    scroller.setFinalX(0);
    scroller.setFinalY(0);
  }

  void setScrollerPos(@NonNull Point scrollPos) {
    // The target is clamped so a saved position past a shrunk sheet lands on its last valid spot.
    scroller.setFinalX((int) clamp(scrollPos.x, 0F, mView.getMaxScrollX()));
    scroller.setFinalY((int) clamp(scrollPos.y, 0F, mView.getMaxScrollY()));
  }

  Point getScrollerPos() {
    return new Point(scroller.getCurrX(), scroller.getCurrY());
  }

  void onTouchEvent(MotionEvent e) {
    int action = e.getAction();
    // Only the latest action is kept. After ACTION_UP, isTouchFree and isTouchUp are both true,
    // and after ACTION_CANCEL only isTouchFree is.
    mActionDown = action == MotionEvent.ACTION_DOWN;
    mActionMove = action == MotionEvent.ACTION_MOVE;
    mActionUp = (action == MotionEvent.ACTION_UP);

    if (mActionDown) {
      // A new touch stops any fling in progress.
      scroller.forceFinished(true);
    }

    moveDetector.onTouchEvent(e);
    scaleDetector.onTouchEvent(e);
  }

  boolean isTouchFree() {
    return !mActionDown && !mActionMove;
  }

  boolean isTouchUp() {
    return mActionUp;
  }

  void scrollBy(int x, int y) {
    // This starts at 0,0 with a delta equal to the clamped target, so the final spot is that
    // target. With zero duration, computeScrollOffset then sets the current position to it at
    // once.
    scroller.startScroll(
        0, 0,
        (int) clamp(scroller.getCurrX() + x, 0, mView.getMaxScrollX()),
        (int) clamp(scroller.getCurrY() + y, 0, mView.getMaxScrollY()),
        0);
    scroller.computeScrollOffset();
    mView.redraw();
  }

  private void flingBy(int velocityX, int velocityY) {
    scroller.fling(scroller.getCurrX(), scroller.getCurrY(), -velocityX, -velocityY,
        0, mView.getMaxScrollX(), 0,
        mView.getMaxScrollY());
    mView.redraw();
  }

  /**
   * Example: at prevZoom 1 zooming to 2 with focus x=100, the view scrolls 50 units so the focus
   * point stays in place.
   */
  private void zoomBy(float scaleFactor, float x, float y) {
    final float prevZoom = SStore.Zoom;
    // New zoom is PreviousZoom times the detector factor, clamped: PreviousZoom 1 with factor 30
    // gives 20, and with factor 0.1 gives 0.2.
    SStore.Zoom = clamp(
        SStore.PreviousZoom * scaleFactor,
        0.2F,
        MAX_ZOOM);
    // shift the scroll position so the zoom stays centred on the focus point
    scrollBy(
        (int) (x / prevZoom * (1 - prevZoom / SStore.Zoom)),
        (int) (y / prevZoom * (1 - prevZoom / SStore.Zoom))
    );
  }

  private float clamp(float value, float min, float max) {
    if (value < min) {
      return min;
    }
    if (value > max) {
      return max;
    }
    return value;
  }
}
