/*
 * Gives the protocol-start, progress, done and command callbacks empty bodies. A subclass of this
 * abstract receiver can override only the events it handles and ignore the rest.
 */
package app.update;

import com.brinevan.tosstecupdater.service.UpdateEventReceiver;

import protocol.CommandMessage.CommandCode;
import protocol.CommandMessage.CommandType;
import protocol.DeviceKind;

public abstract class UpdateListenerBase extends UpdateEventReceiver {
	////////////////////////////////////////////////////////////////

	@Override
	protected void onProtocolStarted() {
	}

	@Override
	protected void onUpdateProgress( DeviceKind deviceKind, int progress ) {
	}

	@Override
	protected void onUpdateDone( boolean success ) {
	}

	@Override
	protected void onCommandReceived( CommandType cmdType, CommandCode cmdCode, long value ) {
	}

	////////////////////////////////////////////////////////////////
}
