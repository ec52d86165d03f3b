/*
 * Screen telling the user that the device firmware must be updated, with a button that opens
 * FirmwareUpdateFragment. It takes the connected device from ConnectionGuardFragment and fills in
 * the current version text, the model name, and a line naming the required version, which comes
 * from integer resources.
 */
package app.screens;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinevan.tosstecupdater.R;
import com.brinevan.tosstecupdater.app.ConnectionGuardFragment;
import com.brinevan.tosstecupdater.app.FirmwareUpdateFragment;

import app.bluetooth.DeviceInfo;
import app.update.FirmwareVersionFormatter;

public class UpdateRequiredFragment extends ConnectionGuardFragment implements
        View.OnClickListener {

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_update) {
            navigateTo(new FirmwareUpdateFragment());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen is shown before the protocol starts.
        setRequireProtocolStarted(false);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setTitleRes(R.string.update_required_title);
        View view = inflater.inflate(R.layout.fragment_update_required, container, false);
        DeviceInfo connectedDevice = getConnectedDevice();
        // Without a connected device the bare layout is returned: no texts are filled and the
        // update button gets no listener.
        if (connectedDevice == null) {
            return view;
        }
        TextView currentVersion = view.findViewById(R.id.current_version);
        TextView modelVariant = view.findViewById(R.id.model_variant);
        currentVersion.setText(FirmwareVersionFormatter.formatVersionInfo(connectedDevice));
        TextView text1 = view.findViewById(R.id.text1);
        Resources resources = requireContext().getResources();
        int motorVersion = resources.getInteger(R.integer.update_version_firmware_motor);
        int robotVersion = resources.getInteger(R.integer.update_version_firmware_robot);
        // When the device reports no robot, the robot figure is -1 instead of the resource value,
        // and FirmwareVersionFormatter decides how that appears.
        text1.setText(resources.getString(R.string.update_required_line1,
                    FirmwareVersionFormatter.formatVersion(motorVersion,
                    !connectedDevice.hasRobot() ? -1 : robotVersion)));
        DeviceInfo.ModelVariant variant = connectedDevice.getModelVariant();
        // A null variant leaves the model view showing the layout's own text.
        if (null != variant) {
            modelVariant.setText(variant.nameRes);
        }
        view.findViewById(R.id.button_update).setOnClickListener(this);
        return view;
    }
}
