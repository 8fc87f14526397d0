// Stand-in for the OpenVPN engine's connection levels (the engine is a host program, not rebuilt).
package de.blinkt.openvpn.core;

/**
 * Lacks the engine's LEVEL_WAITING_FOR_USER_INPUT and UNKNOWN_LEVEL.
 */
public enum ConnectionStatus {
    LEVEL_START,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_VPNPAUSED,
    LEVEL_CONNECTED,
    LEVEL_AUTH_FAILED,
    LEVEL_NOTCONNECTED,
    LEVEL_NONETWORK
}
