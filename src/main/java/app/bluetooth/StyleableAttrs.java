package app.bluetooth;

import com.brinevan.tosstecupdater.R;

/**
 * ParamValueView's attributes: the name at index 0, the value at index 1.
 */
public final class StyleableAttrs {
    /**
     * This is the same array as R.styleable.ParamValueView, so obtainStyledAttributes results are
     * indexed the same way.
     */
    public static final int[] paramValueAttrs = R.styleable.ParamValueView;
}
