/*
 * Screen shown when a connection attempt fails. It shows the back arrow but sets no title of its
 * own. Back opens a new ConnectingFragment and returns true to report the press as handled.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brinevan.tosstecupdater.R;
import com.brinevan.tosstecupdater.app.ConnectingFragment;
import com.brinevan.tosstecupdater.app.ToolbarFragment;

public class ConnectionFailedFragment extends ToolbarFragment {

    @Override
    public boolean onBackPressed() {
        navigateTo(new ConnectingFragment());
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setShowBack(true);
        return inflater.inflate(R.layout.fragment_connection_failed, container, false);
    }
}
