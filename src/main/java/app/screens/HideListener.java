package app.screens;

/**
 * Callback for a screen that offers to repeat a failed step.
 */
public interface RetryListener {
    void onRetry();
}
