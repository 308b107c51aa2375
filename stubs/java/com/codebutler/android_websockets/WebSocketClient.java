// Stand-in for the old android-websockets client (com.codebutler.android_websockets.WebSocketClient,
// which no package registry serves): the same constructor, calls and Listener, handing the work
// on to Java-WebSocket's client. Each connect() opens a new connection to the same address, so a
// dropped client can connect again. A connection that is lost without a close frame reaches the
// listener as onError, a closed one (close frame) as onDisconnect.
package com.codebutler.android_websockets;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private final URI uri;
    private final Listener listener;
    private final Map<String, String> headers = new HashMap<String, String>();
    private org.java_websocket.client.WebSocketClient socket;

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
        if (extraHeaders != null)
            for (BasicNameValuePair header : extraHeaders)
                headers.put(header.getName(), header.getValue());
    }

    public synchronized void connect() {
        if (socket != null && socket.isOpen())
            return;
        socket = new org.java_websocket.client.WebSocketClient(uri, headers) {
            private Exception lastError;

            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (code == CloseFrame.ABNORMAL_CLOSE || code == CloseFrame.NEVER_CONNECTED)
                    listener.onError(lastError != null ? lastError : new IOException("connection lost: " + reason));
                else
                    listener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                lastError = ex;
            }
        };
        socket.connect();
    }

    public synchronized void disconnect() {
        if (socket != null)
            socket.close();
    }

    public synchronized boolean isConnected() {
        return socket != null && socket.isOpen();
    }

    public void send(String data) {
        try {
            socket.send(data);
        } catch (WebsocketNotConnectedException e) {
            listener.onError(e);
        }
    }

    public void send(byte[] data) {
        try {
            socket.send(data);
        } catch (WebsocketNotConnectedException e) {
            listener.onError(e);
        }
    }
}
