package us.evtalix.metro.controllers.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Scroll view that is observable by any ScrollViewListeners.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

    /**
     * Only one listener is held. Setting another replaces it, and null turns all callbacks off.
     */
    private ScrollViewListener scrollViewListener = null;

    public ObservableHorizontalScrollView(Context context) {
        super(context);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set the ScrollViewListener for this scroll view.
     * <p>
     * @param scrollViewListener The scroll view listener to set.
     */
    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    /**
     * Trigger the onScrollChanged event within the ScrollViewListener if one has been set.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The base class handles the scroll before the listener is told about the new and old
        // offsets.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    /**
     * Trigger the onScrollRelease event within the ScrollViewListener if one has been set.
     * <p>
     * @param me The motion event that triggered the check.
     * @return True if this touch event needs to be consumed.  False if not.
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        final boolean returnable = super.onTouchEvent(me);
        // Only a finger lift is reported; a cancelled gesture is not. With a listener set, the
        // lift is always reported as consumed, whatever the base class returned.
        if (scrollViewListener != null && me.getAction() == MotionEvent.ACTION_UP) {
            scrollViewListener.onScrollRelease(this, me);
            return true;
        }
        return returnable;
    }
}
