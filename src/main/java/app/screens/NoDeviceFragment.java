/*
 * Screen shown when no device is paired, with a connect button that opens ConnectingFragment.
 * onCreate reads a new_device_mode flag from the arguments. The flag swaps the header text and is
 * handed on unchanged to the connecting screen under the same key.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brinevan.tosstecupdater.R;
import com.brinevan.tosstecupdater.app.ConnectingFragment;
import com.brinevan.tosstecupdater.app.ToolbarFragment;

public class NoDeviceFragment extends ToolbarFragment implements View.OnClickListener {

    private boolean newDeviceMode;

    private void openConnectScreen() {
        Bundle args = new Bundle();
        // The arguments are built fresh on each click, so the flag read in onCreate is what the
        // connecting screen receives.
        args.putBoolean("new_device_mode", newDeviceMode);
        Fragment fragment = new ConnectingFragment();
        fragment.setArguments(args);
        navigateTo(fragment);
    }

    @Override
    public void onClick(View view) {
        if (R.id.button_connect == view.getId()) {
            openConnectScreen();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Missing arguments and a missing key both give false, which keeps the layout's default
        // header.
        newDeviceMode = args != null && args.getBoolean("new_device_mode", false); 
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_tosstec_coupled, container, false);
        View connectButton = view.findViewById(R.id.button_connect);
        connectButton.setOnClickListener(this);
        if (newDeviceMode) {
            TextView header = view.findViewById(R.id.header);
            header.setText(R.string.no_device_coupled_new_device);
        }
        return view;
    }
}
