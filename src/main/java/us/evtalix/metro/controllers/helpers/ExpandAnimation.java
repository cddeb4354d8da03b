package us.evtalix.metro.controllers.helpers;

import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * An animation to grow something from one weight to another.
 */
public class ExpandAnimation extends Animation {

    private final float startWeight;
    private final float deltaWeight;
    private final ViewGroup content;

    /**
     * Constructor
     * @param startWeight the current height weight of the object
     * @param endWeight the target height weight of the object
     * @param content the object to manipulate
     */
    public ExpandAnimation(float startWeight, float endWeight, ViewGroup content){
        this.startWeight = startWeight;
        // Storing the change makes each frame a straight blend. For example, 1 to 3 at
        // interpolatedTime 0.5 gives weight 2.
        this.deltaWeight = endWeight - startWeight;
        this.content = content;
    }

    /**
     * Apply the change to weight to the object provided in the constructor
     * @param interpolatedTime how far the animation has progressed
     * @param t the transformation to apply
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The content must sit in a LinearLayout, or this cast throws.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) content.getLayoutParams();
        if (params != null) {
            params.weight = startWeight + (deltaWeight * interpolatedTime);
            content.setLayoutParams(params);
        }
    }

    @Override
    public boolean willChangeBounds(){
        return true;
    }
}
