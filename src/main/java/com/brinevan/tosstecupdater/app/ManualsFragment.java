package com.brinevan.tosstecupdater.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brinevan.tosstecupdater.R;

/**
 * Opens the operating manual of the coupled device in the browser; back returns to the home or
 * connecting screen.
 */
public class ManualsFragment extends ToolbarFragment implements View.OnClickListener {

    @Override
    public boolean onBackPressed() {
        // Returning true consumes back, so the default back handling never runs here.
        showHomeOrConnecting();
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.open_manual) {
            // Nothing opens while no device is coupled.
            String mac = getTosstecApp().getSettingsStore().getMacAddress();
            if (!TextUtils.isEmpty(mac)) {
                getNavigator().openManual(mac);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleRes(R.string.main_menu_manuals);
        setShowBack(true);
        View v = inflater.inflate(R.layout.fragment_manuals, container, false);
        v.findViewById(R.id.open_manual).setOnClickListener(this);
        return v;
    }
}
