/*
 * Shows that a firmware update failed and offers a retry, which opens a new
 * FirmwareUpdateFragment. It listens with the plain connection listener only.
 */
package com.brinevan.tosstecupdater.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brinevan.tosstecupdater.R;

public class UpdateFailedFragment extends ConnectionGuardFragment implements View.OnClickListener
{

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.retry:
				// The new update screen starts the update in its onResume when the service reports
				// no current step.
				navigateTo(new FirmwareUpdateFragment());
				return;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setReceiver(new ConnectionGuardFragment.ConnectionListener());
		// Stays on this screen while the protocol is not started, so the failure is still shown.
		setRequireProtocolStarted(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setTitleRes(R.string.update_required_title);
		View v = inflater.inflate(R.layout.fragment_update_failed, container, false);
		v.findViewById(R.id.retry).setOnClickListener(this);
		return v;
	}

}
