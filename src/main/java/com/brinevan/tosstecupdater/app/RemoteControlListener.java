/*
 * Routes replies for the remote-control screen: RP_LED_STATUS data goes to updateLeds and RP_ERROR
 * turns the error LED on, while any other command is ignored.
 */
package com.brinevan.tosstecupdater.app;

import protocol.CommandMessage.CommandCode;

class RemoteControlListener extends ConnectionGuardFragment.ConnectionListener {

    final RemoteControlFragment fragment;

    RemoteControlListener(RemoteControlFragment fragment) {
        // ConnectionListener is an inner class of ConnectionGuardFragment, so the fragment is
        // passed as its enclosing instance.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    protected void onResponse(CommandCode command, long data) {
        switch (command) {
            case RP_LED_STATUS:
                fragment.updateLeds(data);
                break;

            case RP_ERROR:
                fragment.turnErrorLedOn();
                break;
        }
    }

}
