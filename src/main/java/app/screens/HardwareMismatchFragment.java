/*
 * Error screen for a hardware mismatch, titled with the error string and showing a back arrow. The
 * fragment is itself the click listener for its reconnect button, and both that button and back
 * start a new ConnectingFragment.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brinevan.tosstecupdater.R;
import com.brinevan.tosstecupdater.app.ConnectingFragment;
import com.brinevan.tosstecupdater.app.ToolbarFragment;

public class HardwareMismatchFragment extends ToolbarFragment implements View.OnClickListener {

    @Override
    public boolean onBackPressed() {
        navigateTo(new ConnectingFragment());
        return true;
    }

    @Override
    public void onClick(View view) {
        // Only the reconnect button is registered, but the id check keeps any other view given
        // this listener from triggering navigation.
        if (view.getId() == R.id.reconnect) {
            navigateTo(new ConnectingFragment());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleRes(R.string.error_title);
        setShowBack(true);
        View view = inflater.inflate(R.layout.fragment_hardware_mismatch, container, false);
        view.findViewById(R.id.reconnect).setOnClickListener(this);
        return view;
    }
}
