// Stand-in for the OpenVPN engine's profile (the engine is a host program, not rebuilt): the
// fields that the app fills, kept under a random UUID.
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.UUID;

import de.blinkt.openvpn.core.Connection;

public class VpnProfile implements Serializable {

    private final UUID mUuid = UUID.randomUUID();
    public String mName;
    public String mUsername;
    public String mPassword;
    public boolean mUseLzo;
    public boolean mUseDefaultRoute;
    /**
     * Empty here, so a profile not built by ConfigParser has no server. The engine's named
     * constructor adds one default connection.
     */
    public Connection[] mConnections = new Connection[0];

    public String getUUIDString() {
        return mUuid.toString();
    }
}
