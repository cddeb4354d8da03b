/*
 * Builds a round badge from four stacked ovals in the parent's layer array: light grey, white,
 * near-white and the given colour. Each oval is inset further than the last, so the outer three
 * show as rings around the coloured centre, and the constructor sets every colour and bound once.
 */
package us.evtalix.metro.controllers.helpers;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class LargeInnerCircleDrawable extends InnerCircleDrawable {

    public LargeInnerCircleDrawable(int color, int radius) {

        super(new Drawable[] { new ShapeDrawable( new OvalShape() ), new ShapeDrawable( new OvalShape()), new ShapeDrawable( new OvalShape()), new ShapeDrawable( new OvalShape()) });
        ShapeDrawable outerGrey = (ShapeDrawable) getDrawable(0);
        ShapeDrawable outerWhite = (ShapeDrawable) getDrawable(1);
        ShapeDrawable innerWhite = (ShapeDrawable) getDrawable(2);
        ShapeDrawable innerColor = (ShapeDrawable) getDrawable(3);
        this.radius = radius;

        setBounds(0, 0, radius, radius);

        // Insets build on each other, so each ring's width is one term. For radius 100 they are 2,
        // 8 and 11, which leaves the coloured oval spanning 11 to 89.
        int strokeWidth1 = (int)(radius * 0.02);
        int strokeWidth2 = (int)(radius * 0.06) + strokeWidth1;
        int strokeWidth3 = (int)(radius * 0.03) + strokeWidth2;

        outerGrey.getPaint().setColor(Color.LTGRAY);
        outerGrey.setBounds(0, 0, radius, radius);
        outerWhite.getPaint().setColor(Color.WHITE);
        outerWhite.setBounds(strokeWidth1, strokeWidth1, radius-strokeWidth1, radius-strokeWidth1);
        innerWhite.getPaint().setColor(Color.rgb(250, 250, 250));
        innerWhite.setBounds(strokeWidth2, strokeWidth2, radius-strokeWidth2, radius-strokeWidth2);
        innerColor.getPaint().setColor(color);
        innerColor.setBounds(strokeWidth3, strokeWidth3, radius-strokeWidth3, radius-strokeWidth3);

    }
}
