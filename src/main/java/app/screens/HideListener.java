package app.screens;

/**
 * Callback for an overlay that runs an action when it is hidden.
 */
public interface HideListener {
    void onHidden();
}
