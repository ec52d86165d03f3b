/*
 * Overlay that shows one text message in a fixed layout. newInstance stores the message in the
 * fragment arguments, onCreate copies it into a field, and onCreateView puts it into the message
 * view.
 */
package app.screens;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinevan.tosstecupdater.R;
import com.brinevan.tosstecupdater.app.OverlayFragment;

public class MessageFragment extends OverlayFragment {

    private String message;

    /**
     * The framework recreates the fragment through this constructor and restores its arguments, so
     * the message comes back with it.
     */
    public MessageFragment() {
    }

    public static MessageFragment newInstance(String message) {
        Bundle args = new Bundle();
        args.putString("message", message);
        MessageFragment fragment = new MessageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            message = args.getString("message");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_overlay_message, container, false);
        // A null or empty message leaves in place whatever text the layout itself defines.
        if (!TextUtils.isEmpty(message)) {
            ((TextView) view.findViewById(R.id.message)).setText(message);
        }
        return view;
    }
 }
