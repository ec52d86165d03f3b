/*
 * Routes setup replies: RP_WALL_COUNT data goes to updateWallCount. RP_RECTANGULAR and RP_PLATEAU
 * count as on only when the data equals 1, so any other value reads as off, and other commands are
 * ignored.
 */
package com.brinevan.tosstecupdater.app;

import protocol.CommandMessage.CommandCode;

class SetupListener extends ConnectionGuardFragment.ConnectionListener {

    final SetupFragment fragment;

    SetupListener(SetupFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    protected void onResponse(CommandCode command, long data) {
        switch (command) {
            case RP_WALL_COUNT:
                fragment.updateWallCount(data);
                break;

            case RP_RECTANGULAR:
                fragment.updateRectangular(data == 1);
                break;

            case RP_PLATEAU:
                fragment.updatePlateau(data == 1);
                break;
        }
    }

}
