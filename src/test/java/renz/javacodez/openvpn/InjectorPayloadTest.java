/*
 * Checks what InjectorService sends on when a client asks its local port to CONNECT to a target.
 * The test stores a payload with placeholders in ConfigUtil, starts the injector directly, and has
 * a loopback socket receive what the injector sends, first as the configured proxy and then, with
 * the proxy cleared, as the target itself. The received bytes must be the payload with
 * [host_port], [host], [port], [crlf], [cr] and [lf] filled in from the target.
 */
package renz.javacodez.openvpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import renz.javacodez.openvpn.openvpncore.InjectorService;
import renz.javacodez.openvpn.util.ConfigUtil;

/** What the injector sends for a CONNECT: the payload with its placeholders replaced. */
@RunWith(RobolectricTestRunner.class)
public class InjectorPayloadTest {

    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.shutdown();
    }

    /**
     * Sends a CONNECT for the target to the injector and returns exactly the bytes that the
     * receiver's next accepted connection gets.
     */
    private String sent(String target, ServerSocket receiver) throws Exception {
        try (Socket client = new Socket("127.0.0.1", InjectorService.PORT)) {
            OutputStream out = client.getOutputStream();
            out.write(("CONNECT " + target + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            try (Socket s = receiver.accept()) {
                // The expected reply is "GET " (4) + target + " HTTP/1.1\r\n" (11) + "Host: " (6)
                // + target + "\r\n\r\n" (4), so its length is 2 × target length + 25; for
                // "ssh.example:2222" that is 57 bytes.
                byte[] got = new byte[target.length() * 2 + 25];
                new DataInputStream(s.getInputStream()).readFully(got);
                return new String(got, StandardCharsets.US_ASCII);
            }
        }
    }

    @Test
    public void payloadGoesToTheProxyOrStraightToTheTargetWithPlaceholdersReplaced() throws Exception {
        ConfigUtil config = ConfigUtil.getInstance(host.app);
        // Type 1 is the SSH-through-proxy type in ConnectTest's use of the type buttons.
        config.setConnectionType(1);
        config.setPayload("GET [host_port] HTTP/1.1[crlf]Host: [host]:[port][cr][lf][crlf]");
        try (ServerSocket receiver = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            config.setProxy("127.0.0.1");
            config.setProxyPort(String.valueOf(receiver.getLocalPort()));
            // Calls onStartCommand directly with the START action and a UUID extra instead of
            // going through Main.
            host.service(InjectorService.class).onStartCommand(
                    new Intent(host.app, InjectorService.class).setAction("START").putExtra("UUID", "none"), 0, 1);
            // Dropping whatever the injector started keeps pump, and so shutdown, from delivering
            // intents to other services during this test.
            shadowOf(host.app).clearStartedServices(); // only the injector runs here
            assertEquals("GET ssh.example:2222 HTTP/1.1\r\nHost: ssh.example:2222\r\n\r\n", sent("ssh.example:2222", receiver));

            // With an empty proxy, the injector's connection goes to the target itself, which here
            // is the receiver's own address.
            config.setProxy("");
            String direct = "127.0.0.1:" + receiver.getLocalPort();
            assertEquals("GET " + direct + " HTTP/1.1\r\nHost: " + direct + "\r\n\r\n", sent(direct, receiver));
        }
    }
}
