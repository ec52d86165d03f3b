/*
 * Views and edits a robot's per-wall height and length limits and its back-ride limit. onResume
 * clears the display and sends get requests; replies come back through WallStateListener to the
 * update methods, which store the raw byte, enable the controls and show the value. Buttons send
 * set requests computed from the stored value, and only the device's reply redraws the screen. The
 * wall number is packed into the top byte of both requests and replies, and replies for any other
 * wall are ignored.
 */
package com.brinevan.tosstecupdater.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.bluetooth.BluetoothHelper;
import app.bluetooth.RepeatTouchHandler;
import app.bluetooth.TouchListeners;
import com.brinevan.tosstecupdater.R;
import com.brinevan.tosstecupdater.service.UpdateEventReceiver;
import protocol.CommandMessage.CommandCode;
import app.screens.LayoutIdFragment;

public class WallDetailsFragment extends ConnectionGuardFragment
        implements View.OnClickListener, RepeatTouchHandler.RepeatCallback
{

	/**
	 * When this argument is missing or -1, onCreate leaves the screen through onBackPressed.
	 */
	private static final String ARG_WALL_COUNT = "wall_count";
	/**
	 * The current wall, kept between 1 and wallCount by the number buttons and sent in bits 24 to
	 * 31.
	 */
	private int wallNumber = 1;

	private final UpdateEventReceiver stateListener = new WallStateListener(this);
	private TextView wallNumberView, lengthLimitView, heightLimitView, backRideView;
	private View lengthDecView, lengthIncView, lengthAutoView, lengthAutoOnView;
	private View heightDecView, heightIncView, heightAutoView, heightAutoOnView;
	private View backRideDecView, backRideIncView;

    private int wallCount;
	private RepeatTouchHandler repeatTouchHandler;
	/**
	 * Raw one-byte values from the device; heightLimit and lengthLimit are -1 until the current
	 * wall's reply arrives.
	 */
	private int backRideLimit, heightLimit, lengthLimit;
	private boolean heightAuto, lengthAuto;

    public static WallDetailsFragment newInstance(int wallCount)
    {
        Bundle args = new Bundle();
        args.putInt(ARG_WALL_COUNT, wallCount);
        WallDetailsFragment fragment = new WallDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

	/**
	 * The step grows by one per whole second of holding and is capped at 5: a 2500 ms hold gives 2
	 * + 1 = 3, a 7000 ms hold gives 8, capped to 5.
	 */
	private int getStep()
	{
		return Math.min(repeatTouchHandler.getHoldMillis() / 1000 + 1, 5);
	}

	// Called from the receiver
	final void onBackRideUpdate(long backRideState)
	{
		// Only the lowest byte is kept, and the value shown is five times it in hundredths, so a
		// raw 30 is passed on as 150.
		backRideLimit = (int) (backRideState & 0xFF);
		backRideDecView.setEnabled(true);
		backRideIncView.setEnabled(true);
		backRideView.setText(BluetoothHelper.formatHundredths(backRideLimit * 5));
		// If the view the repeat handler reports as active is this value's dec or inc button, the
		// reply clicks it again, so a held button takes its next step from the value just
		// reported.
		clickFocusedIfIn(R.id.wall_back_ride_dec, R.id.wall_back_ride_inc);
	}

	/**
	 * Clicks at most one view and does nothing when no ids are given or no view is active.
	 */
	private void clickFocusedIfIn(int... ids)
	{
		if (ids == null || ids.length == 0)
			return;
		View focused = repeatTouchHandler.getActiveView();
		if (focused == null)
			return;
		int focusedId = focused.getId();
		for (int id : ids)
			if (id == focusedId)
			{
				focused.performClick();
				return;
			}
	}

	// Called from the receiver
	final void onWallHeightUpdate(long heightState)
	{
		// Bits 24 to 31 hold the wall number, bit 8 the auto flag and bits 0 to 7 the limit:
		// 0x02000114 gives wall 2, auto on, limit 20.
		int wnum = (int) ((heightState >> 24) & 0xFF);
		if (wnum != wallNumber)
			return;
		heightAuto = (heightState & (1 << 8)) != 0;
		heightLimit = (int) (heightState & 0xFF);

		heightDecView.setEnabled(true);
		heightIncView.setEnabled(true);
		heightAutoView.setEnabled(true);

		// In auto mode the numeric value is hidden and the auto indicator shown instead.
		if (heightAuto)
		{
			heightAutoOnView.setVisibility(View.VISIBLE);
			heightLimitView.setVisibility(View.INVISIBLE);
		}
		else
		{
			heightAutoOnView.setVisibility(View.INVISIBLE);
			heightLimitView.setVisibility(View.VISIBLE);
			// The height is shown as twice the raw value in hundredths, so a raw 20 is passed on
			// as 40.
			heightLimitView.setText(BluetoothHelper.formatHundredths(heightLimit * 2));
		}
		clickFocusedIfIn(R.id.wall_height_limit_dec, R.id.wall_height_limit_inc);
	}

	// Called from the receiver
	final void onWallLengthUpdate(long lengthState)
	{
		int wnum = (int) ((lengthState >> 24) & 0xFF);
		if (wnum != wallNumber)
			return;
		lengthAuto = (lengthState & (1 << 8)) != 0;
		lengthLimit = (int) (lengthState & 0xFF);

		lengthDecView.setEnabled(true);
		lengthIncView.setEnabled(true);
		lengthAutoView.setEnabled(true);

		if (lengthAuto)
		{
			lengthAutoOnView.setVisibility(View.VISIBLE);
			lengthLimitView.setVisibility(View.INVISIBLE);
		}
		else
		{
			lengthAutoOnView.setVisibility(View.INVISIBLE);
			lengthLimitView.setVisibility(View.VISIBLE);
			// The length is shown as fifty times the raw value in hundredths, so a raw 12 is
			// passed on as 600.
			lengthLimitView.setText(BluetoothHelper.formatHundredths(lengthLimit * 50));
		}
		clickFocusedIfIn(R.id.wall_length_limit_dec, R.id.wall_length_limit_inc);
	}

	/**
	 * Clears only the per-wall fields and disables their controls until replies for the current
	 * wall arrive; the back-ride value does not depend on the wall and is left alone.
	 */
	private void resetDisplay()
	{
		wallNumberView.setText(String.valueOf(wallNumber));

		lengthLimitView.setText("-");
		heightLimitView.setText("-");

		lengthDecView.setEnabled(false);
		lengthIncView.setEnabled(false);
		lengthAutoView.setEnabled(false);
		lengthAutoOnView.setVisibility(View.INVISIBLE);

		heightDecView.setEnabled(false);
		heightIncView.setEnabled(false);
		heightAutoView.setEnabled(false);
		heightAutoOnView.setVisibility(View.INVISIBLE);

		heightLimit = lengthLimit = -1;

		// The get requests carry the wall in the top byte, so wall 3 sends 0x03000000.
		sendGetRequestWithValue(CommandCode.RP_WALL_LENGTH, wallNumber << 24);
		sendGetRequestWithValue(CommandCode.RP_WALL_HEIGHT, wallNumber << 24);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		resetDisplay();
		backRideView.setText("-");
		backRideDecView.setEnabled(false);
		backRideIncView.setEnabled(false);
		// The back-ride value is requested once per resume, not on every wall change.
		sendGetRequest(CommandCode.RP_BACK_RIDE);
	}

	@Override
	public boolean onBackPressed()
	{
		// Back always returns to SetupFragment and reports the press as handled.
		navigateTo(new SetupFragment());
		return true;
	}

	@Override
	public void onControlPress(View focused)
	{
		// The first press of a repeating button acts as a click; later steps come from replies
		// through clickFocusedIfIn.
		focused.performClick();
	}

	@Override
	public void onControlRelease(View focused)
	{
	}

	@Override
	public void onClick(View v)
	{
		int newvalue, autoValue;
		CommandCode cmd;
		switch (v.getId())
		{
			case R.id.wall_number_info:
				getNavigator().showOverlay(LayoutIdFragment.newInstance(R.layout.fragment_info_wall_numbers));
				return;
			case R.id.wall_height_limit_info:
				getNavigator().showOverlay(LayoutIdFragment.newInstance(R.layout.fragment_info_wall_height));
				return;
			case R.id.wall_length_limit_info:
				getNavigator().showOverlay(LayoutIdFragment.newInstance(R.layout.fragment_info_wall_length));
				return;
			case R.id.wall_back_ride_info:
				getNavigator().showOverlay(LayoutIdFragment.newInstance(R.layout.fragment_info_back_ride));
				return;

			case R.id.wall_number_dec:
				if (wallNumber > 1)
				{
					wallNumber--;
					resetDisplay();
				}
				return;
			case R.id.wall_number_inc:
				if (wallNumber < wallCount)
				{
					wallNumber++;
					resetDisplay();
				}
				return;

			case R.id.wall_height_limit_auto:
				// With auto off, the value byte sent is 0xff; with auto on, it is the stored limit
				// minus one, so 40 sends 39.
				autoValue = heightAuto ? heightLimit - 1 : 0xff;
				sendSetRequest(CommandCode.RP_WALL_HEIGHT, wallNumber << 24 | autoValue);
				// The button stays disabled until the device's reply re-enables it, so it cannot
				// be toggled twice before the device answers.
				v.setEnabled(false);
				return;
			case R.id.wall_length_limit_auto:
				autoValue = lengthAuto ? lengthLimit - 1 : 0xff;
				sendSetRequest(CommandCode.RP_WALL_LENGTH, wallNumber << 24 | autoValue);
				v.setEnabled(false);
				return;

			case R.id.wall_back_ride_dec:
				// Decrements are checked against 0 and increments against 0xff, so a step that
				// would leave one byte sends nothing: a limit of 3 with step 5 gives -2 and is
				// dropped.
				newvalue = backRideLimit - getStep();
				if (newvalue < 0)
					return;
				cmd = CommandCode.RP_BACK_RIDE;
				break;
			case R.id.wall_back_ride_inc:
				newvalue = backRideLimit + getStep();
				if (newvalue > 0xff)
					return;
				cmd = CommandCode.RP_BACK_RIDE;
				break;

			case R.id.wall_height_limit_dec:
				newvalue = heightLimit - getStep();
				if (newvalue < 0)
					return;
				cmd = CommandCode.RP_WALL_HEIGHT;
				// The wall number is ORed in after the range check, so the check sees only the
				// limit byte.
				newvalue = newvalue | (wallNumber << 24);
				break;
			case R.id.wall_height_limit_inc:
				newvalue = heightLimit + getStep();
				if (newvalue > 0xff)
					return;
				cmd = CommandCode.RP_WALL_HEIGHT;
				newvalue = newvalue | (wallNumber << 24);
				break;

			case R.id.wall_length_limit_dec:
				newvalue = lengthLimit - getStep();
				if (newvalue < 0)
					return;
				cmd = CommandCode.RP_WALL_LENGTH;
				newvalue = newvalue | (wallNumber << 24);
				break;
			case R.id.wall_length_limit_inc:
				newvalue = lengthLimit + getStep();
				if (newvalue > 0xff)
					return;
				cmd = CommandCode.RP_WALL_LENGTH;
				newvalue = newvalue | (wallNumber << 24);
				break;
			default:
				return;
		}
		// The display is not changed here; it updates when the device's reply arrives.
		sendSetRequest(cmd, newvalue);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setReceiver(stateListener);
		Bundle b = getArguments();
		// A missing bundle or key both give -1, and wallCount then stays 0.
		int argWallCount = b == null ? (-1) : b.getInt(ARG_WALL_COUNT, -1);
		if (argWallCount == -1)
			onBackPressed();
		else
			wallCount = argWallCount;
		// Created here so that it exists before onCreateView attaches it to the buttons.
		repeatTouchHandler = new RepeatTouchHandler(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setTitleRes(R.string.robot_setup_wall_details);
		setShowBack(true);
		View v = inflater.inflate(R.layout.fragment_robot_wall_details, container, false);

		wallNumberView = v.findViewById(R.id.wall_number);
		View wallNumberDec = v.findViewById(R.id.wall_number_dec);
		View wallNumberInc = v.findViewById(R.id.wall_number_inc);
		lengthLimitView = v.findViewById(R.id.wall_length_limit);
		lengthDecView = v.findViewById(R.id.wall_length_limit_dec);
		lengthIncView = v.findViewById(R.id.wall_length_limit_inc);
		lengthAutoView = v.findViewById(R.id.wall_length_limit_auto);
		lengthAutoOnView = v.findViewById(R.id.wall_length_limit_auto_on);
		heightLimitView = v.findViewById(R.id.wall_height_limit);
		heightDecView = v.findViewById(R.id.wall_height_limit_dec);
		heightIncView = v.findViewById(R.id.wall_height_limit_inc);
		heightAutoView = v.findViewById(R.id.wall_height_limit_auto);
		heightAutoOnView = v.findViewById(R.id.wall_height_limit_auto_on);
		backRideView = v.findViewById(R.id.wall_back_ride);
		backRideDecView = v.findViewById(R.id.wall_back_ride_dec);
		backRideIncView = v.findViewById(R.id.wall_back_ride_inc);

		v.findViewById(R.id.wall_number_info).setOnClickListener(this);
		v.findViewById(R.id.wall_height_limit_info).setOnClickListener(this);
		v.findViewById(R.id.wall_length_limit_info).setOnClickListener(this);
		v.findViewById(R.id.wall_back_ride_info).setOnClickListener(this);

		wallNumberDec.setOnClickListener(this);
		wallNumberInc.setOnClickListener(this);

		lengthDecView.setOnClickListener(this);
		lengthIncView.setOnClickListener(this);
		lengthAutoView.setOnClickListener(this);

		heightDecView.setOnClickListener(this);
		heightIncView.setOnClickListener(this);
		heightAutoView.setOnClickListener(this);

		backRideDecView.setOnClickListener(this);
		backRideIncView.setOnClickListener(this);

		// The wall number buttons use the shared touch listener rather than the repeat handler, so
		// holding them does not repeat.
		TouchListeners touchListener = TouchListeners.INSTANCE;
		wallNumberDec.setOnTouchListener(touchListener);
		wallNumberInc.setOnTouchListener(touchListener);
		lengthDecView.setOnTouchListener(repeatTouchHandler);
		lengthIncView.setOnTouchListener(repeatTouchHandler);
		heightDecView.setOnTouchListener(repeatTouchHandler);
		heightIncView.setOnTouchListener(repeatTouchHandler);
		backRideDecView.setOnTouchListener(repeatTouchHandler);
		backRideIncView.setOnTouchListener(repeatTouchHandler);

		return v;
	}

	/**
	 * Routes replies by command code to the host fragment; other codes are ignored.
	 */
	class WallStateListener extends ConnectionListener
	{

		final WallDetailsFragment wallDetails;

		WallStateListener(WallDetailsFragment host)
		{
			this.wallDetails = host;
		}

		@Override
		protected void onResponse(CommandCode command, long state)
		{
			switch (command)
			{
				case RP_WALL_HEIGHT:
					wallDetails.onWallHeightUpdate(state);
					break;
				case RP_WALL_LENGTH:
					wallDetails.onWallLengthUpdate(state);
					break;
				case RP_BACK_RIDE:
					wallDetails.onBackRideUpdate(state);
					break;
			}
		}

	}

}
