/*
 * Stand-in for the outside common SDK's SigmobRequestUtil: a host can be reached when its name
 * resolves.
 */
package com.czhj.sdk.common.network;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SigmobRequestUtil {
    public static boolean isConnection(String host) {
        try {
            InetAddress.getByName(host);
            return true;
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
