package app.bluetooth;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for press and hold: it reports the press and the release of a view and keeps the
 * held view and when it was pressed. The repeats themselves are up to the callback.
 */
public class RepeatTouchHandler implements View.OnTouchListener {

    /**
     * Press comes once per ACTION_DOWN, and release once per ACTION_UP or ACTION_CANCEL.
     */
    public interface RepeatCallback {
        void onControlPress(View view);

        void onControlRelease(View view);
    }

    private final RepeatCallback callback;
    private View activeView;
    private long pressTime;

    public RepeatTouchHandler(RepeatCallback callback) {
        this.callback = callback;
    }

    /**
     * Null when no view is held.
     */
    public View getActiveView() {
        return activeView;
    }

    /**
     * Zero when no view is held.
     */
    public int getHoldMillis() {
        return activeView == null ? 0 : (int) (SystemClock.uptimeMillis() - pressTime);
    }

    /**
     * The touch is consumed, so the view makes no click of its own; a callback that wants one on
     * press calls performClick.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Set before the press callback, so the callback already sees this view as held,
                // with a hold time near zero.
                activeView = view;
                pressTime = SystemClock.uptimeMillis();
                callback.onControlPress(view);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cleared before the release callback, so during it getActiveView is null and
                // getHoldMillis returns zero.
                activeView = null;
                callback.onControlRelease(view);
                break;
        }
        return true;
    }
}
