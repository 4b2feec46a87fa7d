/*
 * A stand-in for Autobahn|Android's de.tavendo.autobahn.WebSocketConnectionHandler (called members only):
 * the callbacks WebSocketConnection runs on the main thread; each does nothing unless overridden.
 */
package com.de.tavendo.autobahn;

public class WebSocketConnectionHandler {

    public void onOpen() {
    }

    public void onTextMessage(String payload) {
    }

    public void onClose(int code, String reason) {
    }
}
