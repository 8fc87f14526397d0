// Stand-in for the OpenVPN engine's remote server entry (the engine is a host program, not rebuilt).
package de.blinkt.openvpn.core;

import java.io.Serializable;

public class Connection implements Serializable {

    public String mServerName = "openvpn.example.com";
    public String mServerPort = "1194";
    public boolean mUseCustomConfig;
    public String mCustomConfiguration = "";
}
