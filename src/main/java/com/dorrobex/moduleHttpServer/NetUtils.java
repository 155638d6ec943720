/*
 * Walks the network interfaces in the order the system lists them, looking only at interfaces that
 * are up.
 */
package com.dorrobex.moduleHttpServer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetUtils {
    // 本机第一个非回环的 IPv4 地址，没有时为 null
    public static InetAddress getLocalIPAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp()) continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) return address;
                }
            }
        } catch (SocketException e) {
            // A SocketException while listing is printed, and the method falls through to null,
            // the same as finding no address.
            e.printStackTrace();
        }
        return null;
    }
}
