/*
 * Shows the device's run status, three durations and its error history. resetValues runs on each
 * resume and on an RP_ERROR reply; it blanks everything and requests all values plus the first
 * history entry, and StatusListener hands each reply to an update method. The session time reply
 * schedules refreshRunnable ten seconds later, which asks again for session and brush time. The
 * refresh therefore repeats while replies keep coming, until onPause or resetValues removes it.
 * Error history is fetched one entry per request, with each reply asking for the next index.
 */
package com.brinevan.tosstecupdater.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinevan.tosstecupdater.ParamValueView;
import com.brinevan.tosstecupdater.R;
import com.brinevan.tosstecupdater.service.UpdateEventReceiver;

import java.util.Locale;

import protocol.CommandMessage.CommandCode;

public class StatusFragment extends ConnectionGuardFragment implements View.OnClickListener {

    private static final String ARG_FROM_HOME_PAGE = "from_home_page_overlay";

    private ParamValueView runningValue;

    private ParamValueView nextStepValue;

    private ParamValueView actualTimeValue;

    private ParamValueView totalTimeValue;

    private ParamValueView lastTimeValue;

    private LinearLayout itemsParent;

    private View noErrorsView;

    /**
     * Read from the arguments in onCreate and handed back to DeviceHomeFragment.newInstance on
     * back.
     */
    private boolean fromHomePage;

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            sendGetRequest(CommandCode.RP_TIME_SESSION);
            sendGetRequest(CommandCode.RP_TIME_BRUSH);
        }
    };

    private final UpdateEventReceiver serviceListener = new StatusListener(this);

    public static StatusFragment newInstance(boolean fromHomePageOverlay) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_FROM_HOME_PAGE, fromHomePageOverlay);

        StatusFragment fragment = new StatusFragment();
        fragment.setArguments(args);
        return fragment;
    }

    final void resetValues() {
        // Drops any pending refresh first; the new RP_TIME_SESSION reply schedules it again.
        getHandler().removeCallbacks(refreshRunnable);

        runningValue.setValueText("-");
        nextStepValue.setValueText("-");
        actualTimeValue.setValueText("-");
        totalTimeValue.setValueText("-");
        lastTimeValue.setValueText("-");

        clearErrorItems();

        sendGetRequest(CommandCode.RP_STATUS_ROBOT);
        sendGetRequest(CommandCode.RP_TIME_SESSION);
        sendGetRequest(CommandCode.RP_TIME_BRUSH);
        sendGetRequest(CommandCode.RP_TIME_RECENT);
        // History index 1 sits in the top byte of the value, and addErrorItem asks for each
        // following index.
        sendGetRequestWithValue(CommandCode.RP_ERROR_HIST, 0x01000000L);
    }

    // Removes error items from the end until the "no errors" view is reached
    private void clearErrorItems() {
        noErrorsView.setVisibility(View.VISIBLE);

        // The loop has no bound of its own: it walks children from the last and stops only at the
        // no_errors view. items_parent must therefore contain that view, and children before it
        // are kept.
        for (int i = itemsParent.getChildCount() - 1; ; --i) {
            final View child = itemsParent.getChildAt(i);
            final boolean mustStop = child.getId() == R.id.no_errors;
            if (mustStop) {
                child.setVisibility(View.VISIBLE);
            } else {
                itemsParent.removeViewAt(i);
            }

            if (mustStop) {
                break;
            }
        }
    }

    private static String formatDuration(long seconds) {
        // Splits a count of seconds into hh:mm:ss. For example, 3725 gives 1 hour, 125 % 3600 / 60
        // = 2 minutes and 5 seconds, shown as 01:02:05, and hours past 99 take more digits.
        final int hours = (int) (seconds / 3600L);
        final int minutes = (int) ((seconds % 3600L) / 60L);
        final int secs = (int) (seconds % 60L);
        return String.format(Locale.US, "%02d:%02d:%02d",
                             hours, minutes, secs);
    }

    private String describeStatus(int statusCode, int step) {
        // Codes 0 to 4 map to status strings, with codes 2 and 3 filling in the step; any other
        // code shows a dash.
        switch (statusCode) {
            case 0:
                return getString(R.string.status_no_cleaning);

            case 1:
                return getString(R.string.status_orientating);

            case 2:
                return getString(R.string.status_cleaning_wall, step);

            case 3:
                return getString(R.string.status_cleaning_floor, step);

            case 4:
                return getString(R.string.status_cleaning_lower_floor);

            default:
                return "-";
        }
    }

    /**
     * Handles one history reply, where the low byte is the error id and the top byte the index.
     * Example: 0x01000007 shows error 07 and requests 0x02000000. An id of 0 ends the chain, and
     * when that happens at index 1 the list is cleared so only the no-errors view shows.
     */
    final void addErrorItem(long code) {
        final int errorId = (int) (code & 0xFF);
        if (errorId == 0) {
            if (code == 0x01000000L) {
                clearErrorItems();
            }

            return;
        }

        // Request the next history entry
        final long errorIdx = ((code >> 24) & 0xFF) + 1;
        sendGetRequestWithValue(CommandCode.RP_ERROR_HIST, errorIdx << (3 * 8));
        // Hides the no-errors view as soon as one entry exists; items are appended after it.
        noErrorsView.setVisibility(View.GONE);

        final LayoutInflater inflater = getLayoutInflater();
        final View errorItemView = inflater.inflate(R.layout.error_item, null);
        final TextView errorCodeView = errorItemView.findViewById(R.id.error_code);
        final View errorInfoView = errorItemView.findViewById(R.id.error_info);

        errorCodeView.setText(String.format(Locale.getDefault(), "%02d", errorId));
        // The tag carries the id to onErrorClicked, which ignores a view without an Integer tag.
        errorInfoView.setTag(errorId);
        errorInfoView.setOnClickListener(this);

        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemsParent.addView(errorItemView, layoutParams);
    }

    private void onErrorClicked(View v) {
        final Object tagObj = v.getTag();
        if (!(tagObj instanceof Integer)) {
            return;
        }

        final int errorCode = (Integer) tagObj;
        final MainNavigator host = getNavigator();
        host.showOverlay(ErrorInfoFragment.newInstance(errorCode));
    }

    /**
     * The four bytes, high to low, are status, next status, step and next step. Example:
     * 0x02030104 shows status 2 with step 1 and next status 3 with step 4.
     */
    final void updateStatus(long data) {
        final int status = (int) ((data >> 24) & 0xFF);
        final int nextStatus = (int) ((data >> 16) & 0xFF);
        final int step = (int) ((data >> 8) & 0xFF);
        final int nextStep = (int) (data & 0xFF);

        runningValue.setValueText(describeStatus(status, step));
        nextStepValue.setValueText(describeStatus(nextStatus, nextStep));
    }

    final void updateTotalTime(long data) {
        totalTimeValue.setValueText(formatDuration(data));
    }

    final void updateLastTime(long data) {
        lastTimeValue.setValueText(formatDuration(data));
    }

    final void updateActualTime(long data) {
        actualTimeValue.setValueText(formatDuration(data));

        // Continue to refresh
        getHandler().postDelayed(refreshRunnable, 10000);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancel refreshes
        getHandler().removeCallbacks(refreshRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        resetValues();
    }

    @Override
    public boolean onBackPressed() {
        navigateTo(DeviceHomeFragment.newInstance(fromHomePage));
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.error_info) {
            onErrorClicked(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the views exist so that replies to the requests sent in onResume are
        // delivered.
        setReceiver(serviceListener);

        fromHomePage = false;

        final Bundle args = getArguments();
        if (args != null) {
            fromHomePage = args.getBoolean(ARG_FROM_HOME_PAGE, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleRes(R.string.main_menu_status);
        setShowBack(true);

        final View mainView = inflater.inflate(R.layout.fragment_robot_status, container, false);

        runningValue = mainView.findViewById(R.id.status_running);
        nextStepValue = mainView.findViewById(R.id.status_next_step);
        actualTimeValue = mainView.findViewById(R.id.status_actual_running_time);
        totalTimeValue = mainView.findViewById(R.id.status_total_running_time);
        lastTimeValue = mainView.findViewById(R.id.status_last_running_time);
        itemsParent = mainView.findViewById(R.id.items_parent);
        noErrorsView = itemsParent.findViewById(R.id.no_errors);

        return mainView;
    }

}
