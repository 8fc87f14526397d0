// Stand-in for the native tun2socks device code (a device is not rebuilt): it only records
// whether the bridge from the VPN device to the SOCKS port is up.
package kpn.soft.dev.kpnrevolution.natives;

public class Tun2Socks {

    private static volatile String socksServer;

    public static void Start(String socksServerAddress) {
        socksServer = socksServerAddress;
    }

    public static void Stop() {
        socksServer = null;
    }
}
