/*
 * Scans the device's network interfaces through java.net and reports whether any non-loopback
 * interface is up; it does not test whether anything can actually be reached.
 */
package com.ixvelin.aghanimachhor1;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * @return true when a network interface other than loopback is up
     */
    public static boolean isAvailable() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when there are no interfaces, which reads as no
            // network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            return false;
        }
        return false;
    }
}
