/*
 * Routes status replies to StatusFragment. Robot status, session, brush and recent times each go
 * to their update method, and each error history entry goes to addErrorItem. RP_ERROR goes to
 * resetValues, which reloads every value, and other commands are ignored.
 */
package com.brinevan.tosstecupdater.app;

import protocol.CommandMessage.CommandCode;

class StatusListener extends ConnectionGuardFragment.ConnectionListener {

    final StatusFragment fragment;

    StatusListener(StatusFragment fragment) {
        // Supplies the fragment as the enclosing instance of the inner ConnectionListener class.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    protected void onResponse(CommandCode command, long data) {
        switch (command) {
            case RP_STATUS_ROBOT:
                fragment.updateStatus(data);
                break;

            case RP_TIME_SESSION:
                fragment.updateActualTime(data);
                break;

            case RP_TIME_BRUSH:
                fragment.updateTotalTime(data);
                break;

            case RP_TIME_RECENT:
                fragment.updateLastTime(data);
                break;

            case RP_ERROR_HIST:
                fragment.addErrorItem(data);
                break;

            case RP_ERROR:
                fragment.resetValues();
                break;
        }
    }

}
