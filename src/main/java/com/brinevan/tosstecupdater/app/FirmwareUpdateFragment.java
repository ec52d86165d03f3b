/*
 * Shows firmware update progress for the connected device and ends in a finished state or on the
 * failure screen. onCreateView binds the views, fills in the current and target versions, sets
 * both progress labels to zero and enters the waiting state, and onResume starts the update when
 * the service reports no current step. Service events reach the listener: percentages go to the
 * motor or robot label, a successful end starts the communication protocol (or finishes at once if
 * it already runs), and a failure opens UpdateFailedFragment. The finished flag decides whether
 * leaving the screen in onPause starts a disconnect.
 */
package com.brinevan.tosstecupdater.app;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import app.bluetooth.BluetoothHelper;
import app.bluetooth.DeviceInfo;
import com.brinevan.tosstecupdater.R;
import com.brinevan.tosstecupdater.service.ConnectionState;
import com.brinevan.tosstecupdater.service.UpdateEventReceiver;
import protocol.DeviceKind;
import app.update.FirmwareVersionFormatter;
import app.update.UpdateListenerBase;

public class FirmwareUpdateFragment extends ConnectionGuardFragment
		implements View.OnClickListener
{

	private TextView modelVariantView;
	private ImageView machineImageView;
	private TextView currentVersionView, targetVersionView;
	private View pleaseWaitView, finishedButton, logoView;
	private TextView robotProgressView, motorProgressView;
	/**
	 * Becomes true on the finished state or on failure; while it is false, onPause disconnects the
	 * device.
	 */
	private boolean finished;

	private final UpdateEventReceiver updateListener = new UpdateListenerBase()
	{

		@Override
		protected void onProtocolStarted()
		{
			// After a successful update the protocol start is requested, so this event is what
			// switches the screen to its finished state.
			showFinished();
		}

		@Override
		protected void onUpdateProgress(DeviceKind kind, int percentage)
		{
			updateProgress(kind, percentage);
		}

		@Override
		protected void onUpdateDone(boolean success)
		{
			if (success)
			{
				// The update is over, so the communication protocol is started and its protocol-started
				// event shows the finished state; if the protocol already runs, it is finished at once.
				if (!getTosstecApp().getServiceState().isProtocolStarted())
					FirmwareVersionFormatter.startCommProtocol(getActivity());
				else
					showFinished();
			}
			else
			{
				// Set before navigating so that pausing this screen afterwards does not start a
				// disconnect.
				finished = true;
				navigateTo(new UpdateFailedFragment());
			}
		}

		@Override
		protected void onError()
		{
		}

		@Override
		protected void onConnectionStateChanged(ConnectionState newValue)
		{
			// Going idle means the connection has ended, so the connecting screen is shown.
			if (newValue == ConnectionState.IDLE)
				showConnectingFragment();
		}

	};

	private void bindVersionInfo()
	{
		DeviceInfo di = getConnectedDevice();
		if (di == null)
			return;

		// The current versions come from the connected device, while the targets come from integer
		// resources bundled with the app.
		String currentVersionStr = FirmwareVersionFormatter.formatVersionInfo(di);

		Resources cr = getActivity().getResources();
		int mfVersion = cr.getInteger(R.integer.update_version_firmware_motor);
		int rfVersion = cr.getInteger(R.integer.update_version_firmware_robot);

		String targetVersionStr = cr.getString(R.string.update_required_line1,
				FirmwareVersionFormatter.formatVersion(mfVersion, di.hasRobot() ? rfVersion : -1));

		currentVersionView.setText(currentVersionStr);
		targetVersionView.setText(targetVersionStr);

		// With no model variant, the name and image keep whatever the layout gives them.
		DeviceInfo.ModelVariant mv = di.getModelVariant();
		if (mv != null)
		{
			modelVariantView.setText(mv.nameRes);
			machineImageView.setImageResource(mv.imageRes);
		}
	}

	private void showFinished()
	{
		setFinishedState(true);
	}

	/**
	 * False shows the please-wait view and spins the logo; true hides it, shows the finished
	 * button and both detaches and stops the logo animation.
	 */
	private void setFinishedState(boolean f)
	{
		finished = f;
		if (f)
		{
			pleaseWaitView.setVisibility(View.GONE);
			finishedButton.setVisibility(View.VISIBLE);

			logoView.setAnimation(null);
			logoView.clearAnimation();
		}
		else
		{
			pleaseWaitView.setVisibility(View.VISIBLE);
			finishedButton.setVisibility(View.GONE);

			BluetoothHelper.spinView(logoView);
		}
	}

	/**
	 * Kinds other than MOT and ROB have no label and are ignored.
	 */
	private void updateProgress(DeviceKind kind, int percentage)
	{
		TextView target;
		if (kind == DeviceKind.MOT)
			target = motorProgressView;
		else if (kind == DeviceKind.ROB)
			target = robotProgressView;
		else
			target = null;

		if (target == null)
			return;

		// Locale.US keeps the digits in ASCII; a percentage of 42 shows as "42 %".
		target.setText(String.format(Locale.US, "%d %%", percentage));
	}

	/**
	 * The drawer is unlocked again once the screen is left.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		setDrawerLocked(false);

		// Leaving an unfinished update asks the service to disconnect by the device's address.
		DeviceInfo di = getConnectedDevice();
		if (di != null && !finished)
			FirmwareVersionFormatter.startDisconnect(getActivity(), di.getDevice().getAddress());
	}

	@Override
	public boolean onBackPressed()
	{
		return super.onBackPressed();
	}

	/**
	 * Without a connected device the method returns before locking the drawer or starting
	 * anything.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if (getConnectedDevice() == null)
			return;

		setDrawerLocked(true);

		// The update starts only when the service has no current step, so resuming during a
		// running update does not start it again.
		if (getTosstecApp().getServiceState().getStep() == null)
			FirmwareVersionFormatter.startUpdate(getActivity());
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.button_finished:
				navigateTo(new DeviceHomeFragment());
				return;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setReceiver(updateListener);
		// The update runs before the protocol starts, so no redirect for that.
		setRequireProtocolStarted(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setTitleRes(R.string.update_required_title);
		View v = inflater.inflate(R.layout.fragment_updating_firmware, container, false);
		logoView = v.findViewById(R.id.logo);
		modelVariantView = v.findViewById(R.id.model_variant);
		currentVersionView = v.findViewById(R.id.current_version);
		machineImageView = v.findViewById(R.id.machine);
		targetVersionView = v.findViewById(R.id.target_version);
		pleaseWaitView = v.findViewById(R.id.please_wait);
		finishedButton = v.findViewById(R.id.button_finished);
		motorProgressView = v.findViewById(R.id.motor_progress);
		robotProgressView = v.findViewById(R.id.robot_progress);

		finishedButton.setOnClickListener(this);
		bindVersionInfo();

		// Both labels start at "0 %" until the first progress event.
		updateProgress(DeviceKind.MOT, 0);
		updateProgress(DeviceKind.ROB, 0);
		setFinishedState(false);
		return v;
	}

}
