// Stand-in for the OpenVPN engine's config parser (the engine is a host program, not rebuilt): it
// reads the config's lines and turns its "remote" and "comp-lzo" lines into a profile.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {

    private final List<String[]> options = new ArrayList<>();

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith(";")) {
                // Splits on whitespace only, unlike the engine's parser. Quotes and inline blocks
                // such as <ca> get no special handling, and no ConfigParseError is ever thrown.
                options.add(line.split("\\s+"));
            }
        }
    }

    public VpnProfile convertProfile() {
        VpnProfile profile = new VpnProfile();
        List<Connection> connections = new ArrayList<>();
        for (String[] option : options) {
            if (option[0].equals("remote") && option.length > 1) {
                Connection connection = new Connection();
                connection.mServerName = option[1];
                if (option.length > 2) connection.mServerPort = option[2];
                connections.add(connection);
            } else if (option[0].equals("comp-lzo")) {
                profile.mUseLzo = true;
            }
        }
        if (connections.isEmpty()) connections.add(new Connection());
        profile.mConnections = connections.toArray(new Connection[0]);
        return profile;
    }
}
