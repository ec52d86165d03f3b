/*
 * Overlay whose content is any layout chosen by resource id. newInstance puts the id in the
 * fragment arguments so it survives recreation; onCreate reads it back and onCreateView inflates
 * it.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brinevan.tosstecupdater.app.OverlayFragment;

public class LayoutIdFragment extends OverlayFragment {

    private int layoutId;

    /**
     * Public no-argument constructor that the framework uses when it recreates the fragment;
     * callers should go through newInstance.
     */
    public LayoutIdFragment() {
    }

    public static LayoutIdFragment newInstance(int layoutId) {
        Bundle args = new Bundle();
        args.putInt("layout_id", layoutId);
        LayoutIdFragment fragment = new LayoutIdFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            layoutId = args.getInt("layout_id", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // An id of 0, from missing arguments or the key's default, yields no view at all rather
        // than an empty layout.
        return layoutId != 0 ? inflater.inflate(layoutId, container, false) : null;
    }
 }
