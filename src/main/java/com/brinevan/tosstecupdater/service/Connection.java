package com.brinevan.tosstecupdater.service;

import java.io.IOException;

import protocol.Message;

/**
 *
 * Connection interface between service and implementer
 *
 */
interface Connection {
    // writer ready to use
    MessageWriter getWriter();
    // async connection to the device
    boolean connect();
    // make it readable
    void attach(MessageReceiver reader);
    // synchronous write
    boolean write(Message msg) throws IOException;
    // iface disposer
    void close();
    // parent service
    TosstecService getService();
}
