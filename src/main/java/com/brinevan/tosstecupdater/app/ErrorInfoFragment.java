/*
 * Overlay that shows a device error code and, through its help button, asks the host to open the
 * FAQ for that same code.
 */
package com.brinevan.tosstecupdater.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinevan.tosstecupdater.R;

/**
 * Overlay for a device error code; help opens the FAQ page for that error.
 */
public class ErrorInfoFragment extends OverlayFragment implements View.OnClickListener {

    private int errorCode;

    public ErrorInfoFragment() {
    }

    /**
     * The code is kept in the arguments bundle so it survives the fragment being re-created.
     */
    public static ErrorInfoFragment newInstance(int errorCode) {
        Bundle args = new Bundle();
        args.putInt("error_code", errorCode);
        ErrorInfoFragment fragment = new ErrorInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.help) {
            // Without arguments the code is 0, and that is the code passed to the FAQ.
            getNavigator().openErrorFaq(errorCode);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            errorCode = args.getInt("error_code", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_error_info, container, false);
        ((TextView)view.findViewById(R.id.error_text)).setText(getString(R.string.error_code_text, errorCode));
        // The fragment itself handles the click and checks the id, so only the help button acts.
        view.findViewById(R.id.help).setOnClickListener(this);
        return view;
    }
}
