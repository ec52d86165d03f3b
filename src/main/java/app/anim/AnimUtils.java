/*
 * Shared animation helpers: a set of framework interpolators held as static instances, plus linear
 * interpolation for floats and ints. The lerp variants all compute start plus a fraction of the
 * span, and clampedLerp feeds lerp a fraction rescaled from a sub-window.
 */
package app.anim;

import android.animation.TimeInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

public class AnimUtils {
	public static final TimeInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
	public static final TimeInterpolator ANTICIPATE_INTERPOLATOR = new AnticipateInterpolator();
	public static final TimeInterpolator OVERSHOOT_INTERPOLATOR = new OvershootInterpolator();
	public static final TimeInterpolator ANTICIPATE_OVERSHOOT_INTERPOLATOR = new AnticipateOvershootInterpolator();
	public static final TimeInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();

	/**
	 * Unclamped: amount 0 gives start, 1 gives stop, and values outside 0..1 extrapolate, e.g.
	 * lerp(10, 20, 1.5) = 25.
	 */
	public static float lerp( final float start, final float stop, final float amount ) {
		return start + ( stop - start ) * amount;
	}

	/**
	 * Rescales amount from the window amountL..amountR onto 0..1 and holds start before and stop
	 * after it; e.g. start 0, stop 100, window 0.2..0.6, amount 0.4 gives 50. Needs amountR
	 * greater than amountL.
	 */
	public static float clampedLerp( final float start, final float stop, final float amountL,
			final float amountR, final float amount ) {
		if( amount < amountL ) return start;
		if( amount > amountR ) return stop;
		return lerp( start, stop, ( amount - amountL ) / ( amountR - amountL ) );
	}

	/**
	 * Only the scaled span is rounded, so the result is start plus an int offset; e.g. start 3,
	 * stop 10, amount 0.5 gives 3 + round(3.5) = 7.
	 */
	public static int lerpInt( final int start, int stop, final float amount ) {
		return start + Math.round( amount * ( stop - start ) );
	}
}
