/*
 * Base for overlay panels shown above the main screen. A view with id hide closes the panel by
 * asking the host to show a null overlay. The host then calls onHidden, which runs the optional
 * hide action for that dismissal.
 */
package com.brinevan.tosstecupdater.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.brinevan.tosstecupdater.R;
import app.screens.HideListener;

public class OverlayFragment extends Fragment implements HideListener {

    /**
     * Assigned in onCreate only when the hosting context implements MainNavigator; hide relies on
     * it having been set.
     */
    private MainNavigator host;
    private Runnable hideAction;

    private class HideClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            onHideClicked(view);
        }
    }

    protected final MainNavigator getNavigator() {
        return host;
    }

    private void onHideClicked(View view) {
        if (view.getId() == R.id.hide) {
            hide();
        }
    }

    protected void hide() {
        // Null tells the host to dismiss the overlay, which then calls onHidden.
        host.showOverlay(null);
    }

    /**
     * The action runs each time the overlay is dismissed, by back or by code, for example opening
     * app settings after the missing-permissions message.
     */
    public void setHideAction(Runnable hideAction) {
        this.hideAction = hideAction;
    }

    @Override
    public void onHidden() {
        if (hideAction != null) {
            hideAction.run();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View v = getView();
        if (v == null) {
            return;
        }

        HideClickListener listener = new HideClickListener();
        View hideView = v.findViewById(R.id.hide);
        if (null != hideView) {
            hideView.setOnClickListener(listener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        if (context instanceof MainNavigator) {
            host = (MainNavigator)context;
        }
    }
}
