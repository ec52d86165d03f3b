/*
 * Base fragment for screens with the shared top bar. After the view is created it shows either the
 * title or the logo, wires the back and menu buttons to the host, and hides the back button unless
 * setShowBack(true) was called. The host is the activity, taken in onCreate if it implements
 * MainNavigator, and most helpers do nothing or return null without it. An optional
 * UpdateEventReceiver set by a subclass is registered in onResume and unregistered in onPause,
 * guarded by a flag so repeated calls are harmless.
 */
package com.brinevan.tosstecupdater.app;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brinevan.tosstecupdater.R;
import com.brinevan.tosstecupdater.TosstecApp;
import bluetooth.BluetoothActivity;
import app.bluetooth.DeviceInfo;
import com.brinevan.tosstecupdater.service.ConnectionState;
import com.brinevan.tosstecupdater.service.ServiceState;
import com.brinevan.tosstecupdater.service.UpdateEventReceiver;

public class ToolbarFragment extends Fragment {

    /**
     * Read only in onActivityCreated, so setTitleRes must be called before then, as subclasses do
     * in onCreateView.
     */
    private String title;
    private MainNavigator host;
    private UpdateEventReceiver receiver;
    /**
     * Tracks registration so that register and unregister each take effect only once per
     * resume/pause pair.
     */
    private boolean receiverRegistered;
    private boolean showBack = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private class ToolbarClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            dispatchClick(view);
        }
    }

    private void dispatchClick(View view) {
        int id = view.getId();
        if (R.id.back == id) {
            // Back goes through the host's full back handling, so an open drawer or overlay is
            // closed before this fragment's onBackPressed is asked.
            host.onBackPressed();
        } else if (R.id.menu == id) {
            host.openMenu();
        }
    }

    private void registerReceiver() {
        if (receiver == null || receiverRegistered) {
            return;
        }

        receiverRegistered = true;
        UpdateEventReceiver.register(getContext(), receiver);
    }

    /**
     * Before the view exists this does nothing, so setShowBack only stores the flag and
     * onActivityCreated applies it later.
     */
    private void refreshBackButton() {
        View v = getView();
        if (v != null) {
            applyBackVisibility(v.findViewById(R.id.back));
        }
    }

    private void applyBackVisibility(View backView) {
        if (backView != null) {
            backView.setVisibility(showBack ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    protected final BluetoothAdapter getBluetoothAdapter() {
        return host != null ? host.getBluetoothAdapter() : null;
    }

    protected final MainNavigator getNavigator() {
        return host;
    }

    protected final Handler getHandler() {
        return handler;
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
    }

    protected final TosstecApp getTosstecApp() {
        // Requires the hosting activity to be a BluetoothActivity.
        return ((BluetoothActivity)getActivity()).getTosstecApp();
    }

    protected final DeviceInfo getConnectedDevice() {
        // The service state's version info serves as the connected-device marker: null means no
        // device is connected.
        return getTosstecApp().getServiceState().getVersionInfo();
    }

    protected final boolean isBluetoothReady() {
        // Off or scanning Bluetooth counts as not ready.
        return host != null && host.isBluetoothReady();
    }

    protected final void navigateTo(Fragment fragment) {
        if (isAdded() && host != null) {
            host.showFragment(fragment);
        }
    }

    /**
     * Returning true tells the host the back key was consumed; the default false lets the host
     * fall back to normal handling.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Called by the host's refreshFragment on the current main fragment; does nothing by default.
     */
    public void onRefresh() {
    }

    protected void setShowBack(boolean show) {
        showBack = show;
        refreshBackButton();
    }

    protected final void setDrawerLocked(boolean locked) {
        if (host != null) {
            host.setDrawerLocked(locked);
        }
    }

    /**
     * Must be called before onResume for the receiver to be registered on that resume.
     */
    protected final void setReceiver(UpdateEventReceiver receiver) {
        this.receiver = receiver;
    }

    protected void setTitleRes(int titleRes) {
        title = getString(titleRes);
    }

    protected final void enableDeviceMenu() {
        if (host != null) {
            host.setDeviceMenuEnabled(true);
        }
    }

    protected final void showHomeOrConnecting() {
        Fragment f;
        ServiceState state = getTosstecApp().getServiceState();
        // The device home screen is chosen only when the state is CONNECTED_READY and the
        // protocol has started; otherwise the connecting screen.
        if (state.getState() == ConnectionState.CONNECTED_READY && state.isProtocolStarted()) {
            f = new DeviceHomeFragment();
        } else {
            f = new ConnectingFragment();
        }
        navigateTo(f);
    }

    protected final void unregisterReceiver() {
        if (receiver == null || !receiverRegistered) {
            return;
        }

        receiverRegistered = false;
        UpdateEventReceiver.unregister(getContext(), receiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View v = getView();
        if (v == null) {
            return;
        }

        View backView = v.findViewById(R.id.back);
        View menuView = v.findViewById(R.id.menu);
        View logoView = v.findViewById(R.id.logo_top);
        TextView titleView = v.findViewById(R.id.title_top);

        // Both title and logo views must exist. A non-empty title replaces the logo, which keeps
        // its space as INVISIBLE; otherwise the logo shows.
        if (titleView != null && logoView != null) {
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
                logoView.setVisibility(View.INVISIBLE);
            } else {
                titleView.setVisibility(View.INVISIBLE);
                logoView.setVisibility(View.VISIBLE);
            }
        }

        ToolbarClickListener listener = new ToolbarClickListener();
        if (null != backView) {
            backView.setOnClickListener(listener);
            // Applies the showBack flag stored earlier, since refreshBackButton had no view to act
            // on at that time.
            applyBackVisibility(backView);
        }

        if (null != menuView) {
            menuView.setOnClickListener(listener);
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
