/*
 * Holds the running SSH tunnel service in a static field so any code can write to its log. log()
 * copies the field first, so a concurrent setService(null) cannot cause a null call, and it does
 * nothing while no service is set.
 */
package renz.javacodez.openvpn.util;

import renz.javacodez.openvpn.sshcore.SSHTunnelCore;

/**
 * Keeps the running SSH tunnel so that other parts write their lines into its log.
 */
public class SSHUtil {

    private static SSHTunnelCore service;

    public static void setService(SSHTunnelCore sshTunnelCore) {
        service = sshTunnelCore;
    }

    public static void log(String message) {
        SSHTunnelCore s = service;
        if (s != null) s.log(message);
    }
}
