/*
 * Overlay that shows a status number reported by the device, filled into a text resource.
 */
package com.brinevan.tosstecupdater.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinevan.tosstecupdater.R;

/**
 * Overlay for a brush status reported by the device.
 */
public class BrushStatusFragment extends OverlayFragment {

    private int status;

    /**
     * Public and empty so the framework can re-create the fragment; the status then comes back
     * from the saved arguments.
     */
    public BrushStatusFragment() {
    }

    public static BrushStatusFragment newInstance(int status) {
        Bundle args = new Bundle();
        args.putInt("brush_status", status);
        BrushStatusFragment fragment = new BrushStatusFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments, or without the key, status stays 0 and the overlay shows 0.
            status = args.getInt("brush_status", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The status is the format argument of brush_status_text; for example, status 3 fills the
        // resource's placeholder with 3.
        View view = inflater.inflate(R.layout.fragment_brush_status, container, false);
        ((TextView)view.findViewById(R.id.brush_status_text)).setText(getString(R.string.brush_status_text, status));
        return view;
    }
}
