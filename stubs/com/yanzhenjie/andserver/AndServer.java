/*
 * Stand-in for AndServer 1.x, which no registry reachable here serves: only what CoreService
 * calls. The HTTP work is handed on to NanoHTTPD.
 */
package com.yanzhenjie.andserver;

public class AndServer {
    public static Server.Builder serverBuilder() {
        return new Server.Builder();
    }
}
