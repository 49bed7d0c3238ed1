/*
 * Callback through which each tag record that the reader reports unprompted reaches the app.
 */
package com.lanletix.rfid;

/**
 * Receives what the reader reports by itself. The calling app implements it.
 */
public interface IAsynchronousMessage {

    void OutPutEPC(EPCModel model);
}
