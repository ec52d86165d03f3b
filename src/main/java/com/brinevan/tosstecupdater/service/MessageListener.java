/*
 * Receives acknowledged statuses and incoming messages dispatched by the service.
 */
package com.brinevan.tosstecupdater.service;

import protocol.Message;
import protocol.ValueMessage;

interface MessageListener {
    void onStatus(ValueMessage sts);
    void onMessage(Message msg);
}
