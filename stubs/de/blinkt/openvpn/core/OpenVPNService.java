// Stand-in for the OpenVPN engine's service (the engine is a host program, not rebuilt): for a
// profile it opens TCP to the profile's server and port and reports the states through VpnStatus;
// the two *_SERVICE_BUILDER actions start and stop the Tun2Socks stand-in.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import de.blinkt.openvpn.VpnProfile;
import kpn.soft.dev.kpnrevolution.natives.Tun2Socks;

public class OpenVPNService extends Service {

    private volatile Socket socket;

    private final IBinder binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            return OpenVPNService.this.stopVPN();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ("ESTABLISH_SERVICE_BUILDER".equals(action)) {
            Tun2Socks.Start("127.0.0.1:1080");
        } else if ("DESTROY_SERVICE_BUILDER".equals(action)) {
            Tun2Socks.Stop();
        } else if (intent.hasExtra("UUID")) {
            VpnProfile profile = ProfileManager.getInstance(this).get(this, intent.getStringExtra("UUID"));
            if (profile != null) connect(profile);
        }
        return START_NOT_STICKY;
    }

    private void connect(VpnProfile profile) {
        // Only the first remote is tried, by a plain TCP connect with a 10-second timeout, and no
        // traffic is carried. The engine instead runs OpenVPN over a tun device and can try
        // further remotes.
        Connection remote = profile.mConnections[0];
        VpnStatus.updateStateString("CONNECTING", "Connecting to " + remote.mServerName + ":"
                + remote.mServerPort, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        new Thread(() -> {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(remote.mServerName, Integer.parseInt(remote.mServerPort)), 10000);
                socket = s;
                ProfileManager.setConnectedVpnProfile(this, profile);
                VpnStatus.updateStateString("CONNECTED", "Connected", ConnectionStatus.LEVEL_CONNECTED);
            } catch (IOException | RuntimeException e) {
                VpnStatus.updateStateString("NOTCONNECTED", "Not connected: " + e.getMessage(),
                        ConnectionStatus.LEVEL_NOTCONNECTED);
            }
        }).start();
    }

    public boolean stopVPN() {
        Socket s = socket;
        socket = null;
        if (s == null) return false;
        try {
            s.close();
        } catch (IOException ignored) {
        }
        VpnStatus.updateStateString("NOTCONNECTED", "Disconnected", ConnectionStatus.LEVEL_NOTCONNECTED);
        return true;
    }
}
