package app.bluetooth;

import android.view.MotionEvent;
import android.view.View;

/**
 * Press feedback: the touched view is dimmed while pressed. The touch is not consumed, so the
 * click still happens.
 */
public enum TouchListeners implements View.OnTouchListener {
    /**
     * The listener keeps no state, so one shared instance serves every view.
     */
    INSTANCE;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.setAlpha(0.5f);
                break;

            // Cancel restores the alpha too, or a touch taken over by a parent would leave the
            // view dimmed.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.setAlpha(1f);
                break;
        }
        return false;
    }
}
