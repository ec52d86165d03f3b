/*
 * Device home page built from the connected device's info: version text, variant name and picture,
 * and which buttons exist. The remote-control, status and setup buttons navigate away, while the
 * robot button only folds its panel in and out in place. The robot button and panel appear only
 * for variants with robot screens. The panel starts open only when the arguments say the user came
 * back from status or setup.
 */
package com.brinevan.tosstecupdater.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinevan.tosstecupdater.R;
import app.bluetooth.DeviceInfo;
import app.update.FirmwareVersionFormatter;

/**
 * The connected device's page: variant, picture and firmware version, the remote control entry
 * and, for the variants with a robot, a panel with status and setup.
 */
public class DeviceHomeFragment extends ConnectionGuardFragment implements View.OnClickListener {

    /**
     * Key shared by newInstance and onCreate; a missing key reads as false.
     */
    private static final String ARG_FROM_HOME_PAGE = "from_home_page";

    private View robotPanel;

    /**
     * True when coming back from status or setup, so the robot panel opens already showing.
     */
    private boolean fromHomePage;

    /**
     * Public no-argument constructor for re-creation by the framework; use newInstance to pass
     * fromHomePage.
     */
    public DeviceHomeFragment() {
    }

    public static DeviceHomeFragment newInstance(boolean fromHomePage) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_FROM_HOME_PAGE, fromHomePage);
        DeviceHomeFragment fragment = new DeviceHomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.home_remote_control:
                navigateTo(new RemoteControlFragment());
                break;

            case R.id.home_robot:
                // Toggles without navigating. The panel's state is not saved, so a new instance
                // starts again from fromHomePage.
                robotPanel.setVisibility(robotPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;

            case R.id.home_status:
                navigateTo(StatusFragment.newInstance(true));
                break;

            case R.id.home_setup:
                navigateTo(new SetupFragment());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setReceiver(new ConnectionListener());
        Bundle args = getArguments();
        fromHomePage = args != null && args.getBoolean(ARG_FROM_HOME_PAGE, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleRes(R.string.device_home_title);
        View v = inflater.inflate(R.layout.fragment_device_home, container, false);
        // Kept in a local so its visibility can be set after the device check below.
        View robotButton = v.findViewById(R.id.home_robot);
        robotPanel = v.findViewById(R.id.home_robot_panel);

        v.findViewById(R.id.home_remote_control).setOnClickListener(this);
        robotButton.setOnClickListener(this);
        v.findViewById(R.id.home_status).setOnClickListener(this);
        v.findViewById(R.id.home_setup).setOnClickListener(this);

        DeviceInfo device = getConnectedDevice();
        // Without a device onCreate has already sent the user to the connecting screen.
        if (device == null) {
            return v;
        }

        ((TextView)v.findViewById(R.id.current_version)).setText(FirmwareVersionFormatter.formatVersionInfo(device));

        // A null variant leaves the layout's default name and picture, and also hides the robot
        // button and panel.
        DeviceInfo.ModelVariant variant = device.getModelVariant();
        if (variant != null) {
            ((TextView)v.findViewById(R.id.model_variant)).setText(variant.nameRes);
            ((ImageView)v.findViewById(R.id.machine)).setImageResource(variant.imageRes);
        }

        // The same rule as the drawer's status and setup entries.
        boolean hasRobotScreens = variant != null && variant.hasRobotScreens();
        robotButton.setVisibility(hasRobotScreens ? View.VISIBLE : View.GONE);
        // Both conditions are needed: even with fromHomePage set, a variant without robot screens
        // never shows the panel.
        robotPanel.setVisibility(hasRobotScreens && fromHomePage ? View.VISIBLE : View.GONE);
        return v;
    }
}
