/*
 * Callbacks from an ObservableHorizontalScrollView, for changes of its scroll position and for the
 * release of a touch on it.
 */
package us.evtalix.metro.controllers.helpers;

import android.view.MotionEvent;

/**
 * Listens to an ObservableHorizontalScrollView.
 */
public interface ScrollViewListener {

    void onScrollChanged(ObservableHorizontalScrollView sender, int left, int top, int oldLeft, int oldTop);

    void onScrollRelease(ObservableHorizontalScrollView view, MotionEvent event);
}
