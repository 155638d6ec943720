/*
 * Stand-in for AndServer 1.x's server, which no registry reachable here serves: a NanoHTTPD
 * server that answers every request from its website.
 */
package com.yanzhenjie.andserver;

import com.yanzhenjie.andserver.website.StorageWebsite;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import fi.iki.elonen.NanoHTTPD;

public class Server {
    public interface ServerListener {
        void onStarted();

        void onStopped();

        void onError(Exception e);
    }

    public static class Builder {
        private InetAddress inetAddress;
        private int port;
        private int timeoutMillis;
        private StorageWebsite website;
        private ServerListener listener;

        /** null: every interface. */
        public Builder inetAddress(InetAddress inetAddress) {
            this.inetAddress = inetAddress;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        /** The socket read timeout. */
        public Builder timeout(int timeout, TimeUnit unit) {
            timeoutMillis = (int) unit.toMillis(timeout);
            return this;
        }

        public Builder website(StorageWebsite website) {
            this.website = website;
            return this;
        }

        public Builder listener(ServerListener listener) {
            this.listener = listener;
            return this;
        }

        public Server build() {
            return new Server(this);
        }
    }

    private final NanoHTTPD http;
    private final int timeoutMillis;
    private final ServerListener listener;

    private Server(final Builder builder) {
        String host = builder.inetAddress == null ? null : builder.inetAddress.getHostAddress();
        http = new NanoHTTPD(host, builder.port) {
            @Override
            public Response serve(IHTTPSession session) {
                return builder.website.serve(session.getUri());
            }
        };
        timeoutMillis = builder.timeoutMillis;
        listener = builder.listener;
    }

    public boolean isRunning() {
        return http.isAlive();
    }

    /** Listens on the port, then tells the listener that it started, or why it could not. */
    public void startup() {
        try {
            http.start(timeoutMillis, false);
        } catch (IOException e) {
            listener.onError(e);
            return;
        }
        listener.onStarted();
    }

    public void shutdown() {
        http.stop();
        listener.onStopped();
    }
}
