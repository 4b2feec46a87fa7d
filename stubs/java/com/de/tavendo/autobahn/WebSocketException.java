/*
 * A stand-in for Autobahn|Android's de.tavendo.autobahn.WebSocketException (called members only).
 */
package com.de.tavendo.autobahn;

public class WebSocketException extends Exception {
    private static final long serialVersionUID = 1L;

    public WebSocketException(String message) {
        super(message);
    }
}
