package us.evtalix.metro.controllers.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;

/**
 * A white circle with a smaller colored circle inside it.
 */
public class InnerCircleDrawable extends LayerDrawable {

	/**
	 * Use LayerDrawable's constructor
	 * @param layers
	 */
	InnerCircleDrawable(Drawable[] layers) { super(layers);

	}

	/**
	 * The width and height in pixels, not a true radius; it also sets the bitmap size.
	 */
	int radius;

	/**
	 * Create a new inner circle drawable
	 * @param color the color of the inner circle
	 * @param radius the radius of the entire drawable
	 */
	public InnerCircleDrawable(final int color, int radius) {
		super(new Drawable[] { new ShapeDrawable(new OvalShape()), new ShapeDrawable(new OvalShape()) });
		ShapeDrawable outerCircle = (ShapeDrawable) getDrawable(0);
		ShapeDrawable innerCircle = (ShapeDrawable) getDrawable(1);
		this.radius = radius;
		// The bounds are fixed here so the drawable has a size before any host sets one.
		setBounds(0, 0, radius, radius);

		outerCircle.getPaint().setColor(Color.WHITE);
		outerCircle.setBounds(0, 0, radius, radius);
		innerCircle.getPaint().setColor(color);
		// Each side is inset by 15%. For example, 40 gives an inset of 6, so the inner circle
		// spans 6 to 34.
		int inset = (int) (radius * 0.15);
		innerCircle.setBounds(inset, inset, radius - inset, radius - inset);
	}

	/**
	 * Draw this as a bitmap
	 * @return The bitmap representation of this icon
	 */
	public Bitmap makeBitmap(){
		Bitmap result = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		// The bounds are reset because a host may have changed them since construction.
		setBounds(0, 0, radius, radius);
		draw(canvas);
		return result;
	}

	/**
	 * Draw this as a BitmapDrawable
	 * @param resources
	 * @return The bitmap as a drawable, which can be used on buttons
	 */
	@SuppressWarnings("deprecation")
	public Drawable makeUnscaleable(Resources resources){
		BitmapDrawable drawable = new BitmapDrawable(resources, makeBitmap());
		// Centre gravity keeps the bitmap at its own size instead of stretching it.
		drawable.setGravity(Gravity.CENTER);
		return drawable;
	}
}
