/*
 * Drives Main through its widgets to connect and disconnect each tunnel type, then checks the
 * result three ways: the status text, the state string ids that SSHTunnelCore reports to the
 * recorder, and real traffic through the local SOCKS port 1080 or the injector port 8989.
 * startMain can first write every server entry of the bundled list, with one field replaced, to
 * Servers.js in the files directory, which lets a test point the servers at a local port it
 * controls. tearDown detaches the listener and shuts the host down, so each test starts with the
 * ports free.
 */
package renz.javacodez.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.iephdevs.ovpnsslssh.R;
import com.trilead.ssh2.KnownHosts;

import de.blinkt.openvpn.core.ProfileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import renz.javacodez.openvpn.sshcore.SSHTunnelCore;
import renz.javacodez.openvpn.util.ConfigUtil;

/** Connect and Disconnect through Main, against the local OpenSSH, tinyproxy and stunnel. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private final AndroidHost host = new AndroidHost();
    /**
     * Holds every state id in arrival order; the copy-on-write list lets the listener append while
     * waitFor reads it from the test thread.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    /**
     * Kept as one instance because tearDown must remove the same listener object that startMain
     * registered.
     */
    private final SSHTunnelCore.VPNListener recorder = states::add;
    private Main main;

    @After
    public void tearDown() {
        // The listener is set through a static method, so it is removed first to stop a finished
        // test's recorder from receiving the next test's states.
        SSHTunnelCore.removeVPNListener(recorder);
        host.shutdown();
    }

    /** Starts Main with a server list whose server entries take the given values. */
    private void startMain(String key, int value) throws Exception {
        // With a null key Servers.js is not written, and Main starts with whatever server list it
        // loads on its own.
        if (key != null) {
            // Every entry in the "Servers" array gets the key set to the value as a string, e.g.
            // "SSLPort" set to a tap's port, replacing any earlier value.
            JSONObject list = new JSONObject(new String(host.app.getResources().openRawResource(R.raw.servers)
                    .readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < list.getJSONArray("Servers").length(); i++) {
                list.getJSONArray("Servers").getJSONObject(i).put(key, String.valueOf(value));
            }
            try (OutputStream out = new FileOutputStream(new File(host.app.getFilesDir(), "Servers.js"))) {
                out.write(list.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        main = host.startMain().get();
        // Registered after start, so states only from the Connect click onward are recorded.
        SSHTunnelCore.setVPNListener(recorder);
    }

    private void connect(int type, String user, String password) {
        // Network 0 is the first entry of the network list, "Direct" for the proxy type in
        // MainScreenTest.
        connect(type, 0, user, password);
    }

    private void connect(int type, int network, String user, String password) {
        RadioGroup types = main.findViewById(R.id.connection_type);
        // The child index picks the tunnel type as these tests use it: 0 for OpenVPN, 1 for SSH
        // through a proxy, 2 for SSH over TLS.
        types.getChildAt(type).performClick();
        ((Spinner) main.findViewById(R.id.network_list)).setSelection(network);
        ((EditText) main.findViewById(R.id.vpn_username)).setText(user);
        ((EditText) main.findViewById(R.id.vpn_password)).setText(password);
        main.findViewById(R.id.connect_vpn).performClick();
        // Pumping delivers the intents that the Connect click started, so the services actually
        // begin connecting.
        host.pump();
    }

    private String status() {
        return ((TextView) main.findViewById(R.id.status)).getText().toString();
    }

    private boolean connected() {
        // Polls the status text for up to 30 seconds and reports whether it ever read "Connected".
        return host.waitFor(30, () -> status().equals("Connected"));
    }

    private static ServerSocket echoServer() throws Exception {
        // Port 0 gives a free ephemeral port, and the backlog of 1 fits the single connection each
        // echo server serves.
        ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        // Serves one connection only, copying everything it reads back to the sender until the
        // sender closes.
        new Thread(() -> {
            try (Socket s = server.accept()) {
                s.getInputStream().transferTo(s.getOutputStream());
            } catch (Exception ignored) {
            }
        }).start();
        return server;
    }

    private static String throughSocks(int port, String text) throws Exception {
        // The request reaches the target through the tunnel's SOCKS listener on 1080, so an echoed
        // reply proves that data went both ways through the tunnel.
        try (Socket s = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1080)))) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 5000);
            s.setSoTimeout(5000);
            s.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
            // The buffer is text.length() bytes, which equals the UTF-8 size only for ASCII text;
            // readFully blocks until all of it returns or the five-second read timeout throws.
            byte[] buffer = new byte[text.length()];
            new java.io.DataInputStream(s.getInputStream()).readFully(buffer);
            return new String(buffer, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void sshThroughProxyConnectsAndCarriesSocksData() throws Exception {
        startMain(null, 0);
        connect(1, "vpnuser", "vpnpass");
        assertTrue(connected());
        // The first state reported after the click must be connecting.
        assertEquals(R.string.state_connecting, (int) states.get(0));
        try (ServerSocket echo = echoServer()) {
            assertEquals("hello through ssh", throughSocks(echo.getLocalPort(), "hello through ssh"));
        }
    }

    /** Forwards to the port and keeps the first bytes that the client sent. */
    private static ServerSocket tap(int port, ByteArrayOutputStream first) throws Exception {
        // Reads the client's first chunk with a single read of up to 4096 bytes, records it and
        // sends it on, then relays the rest both ways; for TLS that first chunk is the
        // ClientHello.
        ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket client = server.accept(); Socket target = new Socket("127.0.0.1", port)) {
                byte[] buffer = new byte[4096];
                int n = client.getInputStream().read(buffer);
                first.write(buffer, 0, n);
                target.getOutputStream().write(buffer, 0, n);
                new Thread(() -> {
                    try {
                        target.getInputStream().transferTo(client.getOutputStream());
                    } catch (Exception ignored) {
                    }
                }).start();
                client.getInputStream().transferTo(target.getOutputStream());
            } catch (Exception ignored) {
            }
        }).start();
        return server;
    }

    @Test
    public void sshOverTlsConnectsWithTheChosenNetworksSni() throws Exception {
        ByteArrayOutputStream hello = new ByteArrayOutputStream();
        // The tap sits in front of port 4443, and every server's SSLPort points at the tap, so the
        // app's TLS handshake passes through it.
        try (ServerSocket stunnel = tap(4443, hello)) {
            startMain("SSLPort", stunnel.getLocalPort());
            connect(2, 1, "vpnuser", "vpnpass");
            assertTrue(connected());
        }
        assertEquals("www.example.org", ConfigUtil.getInstance(main).getSni());
        // The SNI travels in clear inside the ClientHello; ISO-8859-1 maps each byte to one char,
        // so the host name can be found in the raw bytes.
        assertTrue(new String(hello.toByteArray(), StandardCharsets.ISO_8859_1).contains("www.example.org"));
    }

    @Test
    public void wrongPasswordEndsDisconnectedWithWidgetsEnabled() throws Exception {
        startMain(null, 0);
        connect(1, "vpnuser", "wrong");
        // Waits for the final disconnected state rather than the status text, then checks that the
        // auth failure was reported before it.
        assertTrue(host.waitFor(30, () -> states.contains(R.string.state_disconnected)));
        assertTrue(states.contains(R.string.state_auth_failed));
        assertTrue(states.indexOf(R.string.state_auth_failed) < states.indexOf(R.string.state_disconnected));
        assertEquals("Disconnected", status());
        assertTrue(main.findViewById(R.id.vpn_username).isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.connect_vpn).getVisibility());
    }

    @Test
    public void emptyUsernameOrPasswordStartsNothing() throws Exception {
        startMain(null, 0);
        // An empty username, and then an empty password, must each only show a toast; nothing may
        // be started and no state may be reported.
        connect(1, "", "vpnpass");
        assertEquals("Username is empty!", ShadowToast.getTextOfLatestToast());
        connect(1, "vpnuser", "");
        assertEquals("Password is empty!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(states.isEmpty());
    }

    private void disconnect() {
        main.findViewById(R.id.disconnect_vpn).performClick();
        host.pump();
    }

    @Test
    public void disconnectStopsInjectorAndTunnel() throws Exception {
        startMain(null, 0);
        connect(1, "vpnuser", "vpnpass");
        assertTrue(connected());
        disconnect();
        assertTrue(host.waitFor(10, () -> status().equals("Disconnected")));
        // A refused connect shows that nothing listens on 8989 after the disconnect; a successful
        // one fails the test.
        try (Socket s = new Socket("127.0.0.1", 8989)) {
            throw new AssertionError("the injector still listens");
        } catch (java.net.ConnectException expected) {
        }
        assertTrue(main.findViewById(R.id.vpn_username).isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.connect_vpn).getVisibility());
        // the system restarts the sticky service with no intent
        host.service(SSHTunnelCore.class).onStartCommand(null, 0, 2);
    }

    @Test
    public void connectTimeoutLossReconnectsAndTheServiceStays() throws Exception {
        startMain(null, 0);
        connect(1, "vpnuser", "vpnpass");
        assertTrue(connected());
        SSHTunnelCore tunnel = host.service(SSHTunnelCore.class);
        // Reports a connect-timeout loss to the running tunnel as if its connection had dropped.
        tunnel.connectionLost(new IOException("The connect timeout expired"));
        host.pump();
        // The service must not have stopped itself, and its last reported state must be connected
        // again, as the echo through SOCKS that follows confirms.
        assertFalse(shadowOf(tunnel).isStoppedBySelf());
        assertEquals(R.string.state_connected, (int) states.get(states.size() - 1));
        try (ServerSocket echo = echoServer()) {
            assertEquals("back again", throughSocks(echo.getLocalPort(), "back again"));
        }
    }

    @Test
    public void aServerWhoseHostKeyChangedIsRefused() throws Exception {
        // Builds a key blob in SSH wire form: a 4-byte length of 11, the 11-byte name
        // "ssh-ed25519", a 4-byte length of 32 and 32 key bytes, so 4 + 11 + 4 + 32 = 51.
        byte[] otherKey = ByteBuffer.allocate(51).putInt(11).put("ssh-ed25519".getBytes(StandardCharsets.US_ASCII))
                .putInt(32).put(new byte[32]).array();
        KnownHosts.addHostkeyToFile(new File(host.app.getFilesDir(), "known_hosts"), new String[] {"127.0.0.1"},
                "ssh-ed25519", otherKey);
        startMain(null, 0);
        connect(1, "vpnuser", "vpnpass");
        assertTrue(host.waitFor(30, () -> states.contains(R.string.state_disconnected)));
        assertFalse(states.contains(R.string.state_connected));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void liveFiguresCountRelayedBytesAndTime() throws Exception {
        startMain(null, 0);
        connect(1, "vpnuser", "vpnpass");
        assertTrue(connected());
        try (ServerSocket echo = echoServer()) {
            // 5000 bytes each way is more than a KiB, so both counters are expected to move into
            // KiB.
            throughSocks(echo.getLocalPort(), "x".repeat(5000));
        }
        assertTrue(host.waitFor(5, () -> text(R.id.upload).endsWith("KiB") && text(R.id.download).endsWith("KiB")
                && !text(R.id.duration).equals("[00h:00m:00s]")));
        disconnect();
        // After disconnecting, the duration must return to zero and the upload counter to "0 B"
        // within three seconds.
        assertTrue(host.waitFor(3, () -> text(R.id.duration).equals("[00h:00m:00s]") && text(R.id.upload).equals("0 B")));
    }

    @Test
    public void graphGainsPointsWhileInjectorRunsAndClearsAfter() throws Exception {
        startMain(null, 0);
        LineChart chart = main.findViewById(R.id.chart1);
        connect(1, "vpnuser", "vpnpass");
        assertTrue(connected());
        // Needs at least two points in the first data set, so the graph must have been fed more
        // than once while connected.
        assertTrue(host.waitFor(5, () -> chart.getData() != null && chart.getData().getDataSetByIndex(0).getEntryCount() >= 2));
        disconnect();
        // The chart's data must be cleared, not just stop growing, after the disconnect.
        assertTrue(host.waitFor(3, () -> chart.getData() == null));
    }

    @Test
    public void openVpnReportsConnectedAndDisconnectStopsIt() throws Exception {
        // Every server's Port is set to a bound loopback socket that never accepts, and the test
        // expects the status to read "Connected" within ten seconds anyway.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            startMain("Port", server.getLocalPort());
            connect(0, "vpnuser", "vpnpass");
            assertTrue(host.waitFor(10, () -> status().equals("Connected")));
            assertFalse(main.findViewById(R.id.vpn_username).isEnabled());
            // The saved profile's custom configuration must contain an http-proxy line starting a
            // line of its own.
            assertTrue(ProfileManager.getInstance(main).getProfileByName("Local SSH 1-PREMIUM")
                    .mConnections[0].mCustomConfiguration.contains("\nhttp-proxy "));
            disconnect();
            assertTrue(host.waitFor(10, () -> status().equals("Disconnected")));
            assertTrue(main.findViewById(R.id.vpn_username).isEnabled());
        }
    }

    @Test
    public void openVpnShowsTheErrorOfAClosedPort() throws Exception {
        int closed;
        // Binding and closing at once gives a port that is known to be free, so a connect to it is
        // refused.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closed = server.getLocalPort();
        }
        startMain("Port", closed);
        connect(0, "vpnuser", "vpnpass");
        assertTrue(host.waitFor(10, () -> status().startsWith("Not connected: ")));
        // The status is passed as the failure message so a different error shows in the test
        // report.
        assertTrue(status(), status().contains("refused"));
        assertTrue(main.findViewById(R.id.vpn_username).isEnabled());
    }
}
