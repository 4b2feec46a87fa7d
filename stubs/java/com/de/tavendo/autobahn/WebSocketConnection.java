/*
 * A stand-in for Autobahn|Android's de.tavendo.autobahn.WebSocketConnection (called members only). It hands
 * on to the org.java-websocket client and runs the handler's callbacks on the main thread. A connect while
 * a connection is up replaces that connection.
 */
package com.de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;

public class WebSocketConnection {

    private WebSocketClient client;

    public synchronized void connect(String wsUri, final WebSocketConnectionHandler handler) throws WebSocketException {
        final Handler main = new Handler(Looper.getMainLooper());
        URI uri;
        try {
            uri = new URI(wsUri);
        } catch (URISyntaxException e) {
            throw new WebSocketException(e.getMessage());
        }
        // A connection that is already up is closed and replaced here, whereas Autobahn Android's
        // connect throws WebSocketException ("already connected") in that case.
        disconnect();
        client = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                main.post(new Runnable() {
                    public void run() {
                        handler.onOpen();
                    }
                });
            }

            @Override
            public void onMessage(final String message) {
                main.post(new Runnable() {
                    public void run() {
                        handler.onTextMessage(message);
                    }
                });
            }

            @Override
            public void onClose(final int code, final String reason, boolean remote) {
                main.post(new Runnable() {
                    public void run() {
                        handler.onClose(code, reason);
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        client.connect();
    }

    public synchronized boolean isConnected() {
        return client != null && client.isOpen();
    }

    public synchronized void disconnect() {
        if (client != null) {
            client.close();
            client = null;
        }
    }
}
