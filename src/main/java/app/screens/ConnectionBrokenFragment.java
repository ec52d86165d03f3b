/*
 * Screen shown when an existing connection is lost. It sets its toolbar title, shows the back
 * arrow and inflates its layout. Back opens a new ConnectingFragment and returns true to report
 * the press as handled.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brinevan.tosstecupdater.R;
import com.brinevan.tosstecupdater.app.ConnectingFragment;
import com.brinevan.tosstecupdater.app.ToolbarFragment;

public class ConnectionBrokenFragment extends ToolbarFragment {

    @Override
    public boolean onBackPressed() {
        navigateTo(new ConnectingFragment());
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleRes(R.string.connection_broken_line_title);
        setShowBack(true);
        return inflater.inflate(R.layout.fragment_connection_broken_line, container, false);
    }
}
