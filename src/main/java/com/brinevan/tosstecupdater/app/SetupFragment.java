/*
 * Shows and edits three device settings: a wall count and two on/off switches, one for a
 * rectangular pool and one for a plateau. onResume puts every control into a blank, disabled state
 * and requests all three values. SetupListener passes each reply to an update method, which stores
 * the value and re-enables its control. User changes are sent as set requests, and the stored
 * values keep the switches from sending back a value they were just given.
 */
package com.brinevan.tosstecupdater.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.brinevan.tosstecupdater.R;
import com.brinevan.tosstecupdater.service.UpdateEventReceiver;

import app.bluetooth.TouchListeners;
import protocol.CommandMessage.CommandCode;
import app.screens.LayoutIdFragment;

public class SetupFragment extends ConnectionGuardFragment
                           implements View.OnClickListener,
                                      CompoundButton.OnCheckedChangeListener {

    private TextView wallCountText;

    private View wallDecButton;

    private View wallIncButton;

    private Switch rectangularSwitch;

    private Switch plateauSwitch;

    /**
     * Last values reported by the device; onCheckedChanged compares against them.
     */
    private boolean rectangularOn;

    private boolean plateauOn;

    /**
     * Holds -1 until the first RP_WALL_COUNT reply; the details button needs a positive value.
     */
    private int wallCount = -1;

    private final UpdateEventReceiver serviceListener = new SetupListener(this);

    /**
     * Only this method changes wallCount. The dec/inc buttons send a set request, but the shown
     * number waits for this update.
     */
    final void updateWallCount(long count) {
        wallCount = (int) count;
        wallCountText.setText(String.valueOf(wallCount));
        wallDecButton.setEnabled(true);
        wallIncButton.setEnabled(true);
    }

    final void updatePlateau(boolean valueOn) {
        // The field is assigned before setChecked because setChecked fires onCheckedChanged. That
        // method then sees equal values and returns without sending a set request.
        plateauOn = valueOn;
        plateauSwitch.setVisibility(View.VISIBLE);
        plateauSwitch.setEnabled(true);
        plateauSwitch.setChecked(valueOn);
    }

    final void updateRectangular(boolean valueOn) {
        rectangularOn = valueOn;
        rectangularSwitch.setVisibility(View.VISIBLE);
        rectangularSwitch.setEnabled(true);
        rectangularSwitch.setChecked(valueOn);
    }

    @Override
    public void onResume() {
        super.onResume();

        // These are placeholders until replies arrive: the count shows a dash, the wall buttons
        // are disabled and both switches are hidden and disabled.
        wallCountText.setText("-");
        wallDecButton.setEnabled(false);
        wallIncButton.setEnabled(false);

        rectangularSwitch.setVisibility(View.INVISIBLE);
        rectangularSwitch.setEnabled(false);

        plateauSwitch.setVisibility(View.INVISIBLE);
        plateauSwitch.setEnabled(false);

        sendGetRequest(CommandCode.RP_WALL_COUNT);
        sendGetRequest(CommandCode.RP_RECTANGULAR);
        sendGetRequest(CommandCode.RP_PLATEAU);
    }

    @Override
    public boolean onBackPressed() {
        navigateTo(DeviceHomeFragment.newInstance(true));
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.rectangle_pool_switch:
                // Returns when the change matches the device value, which is the case when
                // updateRectangular itself checked the switch.
                if (rectangularOn == isChecked) {
                    return;
                }

                // The switch stays disabled until the next updateRectangular enables it again; the
                // value sent is 1 for on and 0 for off.
                buttonView.setEnabled(false);
                sendSetRequest(CommandCode.RP_RECTANGULAR, isChecked ? 1 : 0);
                break;

            case R.id.plateau_switch:
                if (plateauOn == isChecked) {
                    return;
                }

                buttonView.setEnabled(false);
                sendSetRequest(CommandCode.RP_PLATEAU, isChecked ? 1 : 0);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wall_count_dec:
                // A decrement is sent only above 1 and an increment only below 16, so at 16 a
                // press on increment sends nothing. Both buttons stay disabled until
                // updateWallCount has run.
                if (wallCount > 1) {
                    sendSetRequest(CommandCode.RP_WALL_COUNT, wallCount - 1);
                }
                break;

            case R.id.wall_count_inc:
                if (wallCount < 16) {
                    sendSetRequest(CommandCode.RP_WALL_COUNT, wallCount + 1);
                }
                break;

            case R.id.wall_details:
                // A positive count means a reply has arrived; that count is passed to the details
                // screen.
                if (wallCount > 0) {
                    navigateTo(WallDetailsFragment.newInstance(wallCount));
                }
                break;

            // The info buttons open a layout in an overlay through the navigator instead of
            // navigating away.
            case R.id.rectangle_pool_info: {
                MainNavigator host = getNavigator();
                host.showOverlay(LayoutIdFragment.newInstance(R.layout.fragment_info_rectangle_pool));
            }
                break;

            case R.id.plateau_info: {
                MainNavigator host = getNavigator();
                host.showOverlay(LayoutIdFragment.newInstance(R.layout.fragment_info_plateau));
            }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the listener that delivers replies to the update methods.
        setReceiver(serviceListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleRes(R.string.main_menu_setup);
        setShowBack(true);

        final View mainView = inflater.inflate(R.layout.fragment_robot_setup, container, false);

        wallCountText = mainView.findViewById(R.id.wall_count);
        wallDecButton = mainView.findViewById(R.id.wall_count_dec);
        wallIncButton = mainView.findViewById(R.id.wall_count_inc);
        rectangularSwitch = mainView.findViewById(R.id.rectangle_pool_switch);
        plateauSwitch = mainView.findViewById(R.id.plateau_switch);

        rectangularSwitch.setOnCheckedChangeListener(this);
        plateauSwitch.setOnCheckedChangeListener(this);

        wallDecButton.setOnClickListener(this);
        wallIncButton.setOnClickListener(this);
        mainView.findViewById(R.id.wall_details).setOnClickListener(this);
        mainView.findViewById(R.id.rectangle_pool_info).setOnClickListener(this);
        mainView.findViewById(R.id.plateau_info).setOnClickListener(this);

        wallDecButton.setOnTouchListener(TouchListeners.INSTANCE);
        wallIncButton.setOnTouchListener(TouchListeners.INSTANCE);

        return mainView;
    }

}
