package renz.javacodez.openvpn.openvpncore;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import de.blinkt.openvpn.core.OpenVPNService;

import renz.javacodez.openvpn.StatisticGraphData;
import renz.javacodez.openvpn.sshcore.SSHTunnelCore;
import renz.javacodez.openvpn.util.ConfigUtil;
import renz.javacodez.openvpn.util.SSHUtil;

/**
 * Local HTTP-proxy front on 127.0.0.1:8989. For each CONNECT request it either sends the payload
 * to the server's proxy (straight to the target when no proxy is set) or, for SSL, opens TLS to
 * the target with the SNI host, then relays both ways and counts the bytes.
 */
public class InjectorService extends Service {

    public static final int PORT = 8989;
    /**
     * volatile so that other threads reading the flag see writes made here.
     */
    public static volatile boolean isRunning;
    private final IBinder binder = new MyBinder();
    /**
     * Concurrent set because accept threads add, relay threads remove and stopInjector iterates,
     * all at the same time.
     */
    private final Set<Socket> sockets = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    private ServerSocket serverSocket;

    public class MyBinder extends Binder {
        public InjectorService getService() {
            return InjectorService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without the START action, and a null intent, do nothing.
        if (intent != null && "START".equals(intent.getAction())) {
            String uuid = intent.getStringExtra("UUID");
            try {
                // Closing the old listener first lets a repeated START bind the port again;
                // setReuseAddress only takes effect when set before bind.
                stopInjector();
                serverSocket = new ServerSocket();
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress("127.0.0.1", PORT));
            } catch (IOException e) {
                SSHUtil.log("Injector: " + e.getMessage());
                // On a bind failure neither the accept loop nor a tunnel service is started.
                return START_NOT_STICKY;
            }
            isRunning = true;
            // The loop gets its own reference, so a later START that replaces serverSocket does
            // not affect it; the old loop ends once its socket is closed.
            final ServerSocket server = serverSocket;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    accept(server);
                }
            }).start();
            // Type 0 starts OpenVPN; every other type, including 2 (SSL), starts the SSH tunnel
            // service.
            if (ConfigUtil.getInstance(this).getConnectionType() == 0) {
                startService(new Intent(this, OpenVPNService.class).putExtra("UUID", uuid));
            } else {
                startService(new Intent(this, SSHTunnelCore.class).setAction(SSHTunnelCore.START_SSH)
                        .putExtra("UUID", uuid));
            }
        }
        return START_NOT_STICKY;
    }

    /** Closes the listener and every relayed connection. */
    public void stopInjector() {
        isRunning = false;
        close(serverSocket);
        // Closing a socket unblocks its relay thread, which then removes it; the concurrent set
        // allows that during this loop.
        for (Socket socket : sockets) {
            close(socket);
        }
        sockets.clear();
    }

    private void accept(ServerSocket server) {
        // Once the listener is closed, accept() throws, the exception is ignored and this
        // condition ends the thread.
        while (!server.isClosed()) {
            try {
                final Socket client = server.accept();
                sockets.add(client);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handle(client);
                    }
                }).start();
            } catch (IOException ignored) {
            }
        }
    }

    private void handle(Socket client) {
        Socket remote = null;
        try {
            // "CONNECT host:port HTTP/1.x"
            String target = readHeader(client.getInputStream()).split(" ")[1];
            // The request line is split on spaces: "CONNECT example.com:443 HTTP/1.1" gives
            // "example.com:443". Only the last colon separates the port, so the host is
            // example.com and the port is 443. A malformed line throws and lands in the catch.
            String host = target.substring(0, target.lastIndexOf(':'));
            int port = Integer.parseInt(target.substring(target.lastIndexOf(':') + 1));
            ConfigUtil config = ConfigUtil.getInstance(this);
            // Type 2: the 200 reply is written only after the TLS handshake has completed, so a
            // failed handshake never reaches the client as success.
            if (config.getConnectionType() == 2) {
                remote = openTls(host, port, config.getSni());
                sockets.add(remote);
                client.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            } else {
                // An empty proxy setting connects straight to the requested host; otherwise the
                // stored proxy is used, and its port string must parse as an int.
                boolean direct = config.getProxy().isEmpty();
                remote = direct ? new Socket(host, port)
                        : new Socket(config.getProxy(), Integer.parseInt(config.getPort()));
                sockets.add(remote);
                SSHUtil.log("Injector: payload sent to " + (direct ? target : config.getProxy() + ":" + config.getPort()));
                // This branch sends no 200 of its own; whatever the upstream answers to the
                // payload is relayed to the client unchanged.
                remote.getOutputStream().write(payload(config.getPayload(), host, port).getBytes(StandardCharsets.UTF_8));
            }
            final Socket from = remote;
            Thread upload = new Thread(new Runnable() {
                @Override
                public void run() {
                    relay(client, from, true);
                }
            });
            upload.start();
            // This thread carries the download direction. Whichever side ends first closes both
            // sockets, which also ends the other relay.
            relay(remote, client, false);
        } catch (Exception e) {
            // Only setup failures arrive here, because relay swallows its own IOExceptions.
            SSHUtil.log("Injector: " + e.getMessage());
            close(client);
            close(remote);
        }
    }

    /** Replaces the placeholders [host_port] [host] [port] [crlf] [cr] [lf] in the payload. */
    static String payload(String payload, String host, int port) {
        // With host example.com and port 443, "CONNECT [host_port] HTTP/1.1[crlf]" becomes
        // "CONNECT example.com:443 HTTP/1.1\r\n".
        return payload.replace("[host_port]", host + ":" + port).replace("[host]", host)
                .replace("[port]", String.valueOf(port)).replace("[crlf]", "\r\n")
                .replace("[cr]", "\r").replace("[lf]", "\n");
    }

    private SSLSocket openTls(String host, int port, String sni) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        // The host given over the connected socket is the name that the TLS hello carries (SNI).
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(new Socket(host, port), sni, port, true);
        SSHUtil.log("Injector: TLS to " + host + ":" + port + " with SNI " + sni);
        // Forcing the handshake here makes a TLS failure throw inside handle's try.
        socket.startHandshake();
        return socket;
    }

    private static String readHeader(InputStream in) throws IOException {
        // Reads one byte at a time so nothing after the blank line is taken from the client
        // stream; those bytes stay for the relay. At end of stream it returns whatever it read,
        // possibly nothing.
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            header.write(b);
            if (header.toString("US-ASCII").endsWith("\r\n\r\n")) break;
        }
        return header.toString("US-ASCII");
    }

    /** Copies until either side closes, then closes both; upload counts as sent bytes. */
    private void relay(Socket from, Socket to, boolean upload) {
        // Counts go to the shared counters, which start the connection clock on the first bytes.
        StatisticGraphData.DataTransferStats stats = StatisticGraphData.getStatisticData().getDataTransferStats();
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            // Flushing after each chunk passes data on at once. Counts are added after the write,
            // so they cover only delivered bytes.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
                if (upload) stats.addBytesSent(n);
                else stats.addBytesReceived(n);
            }
        } catch (IOException ignored) {
        } finally {
            // Closing both ends the opposite relay's blocking read, so the two directions finish
            // together.
            close(from);
            close(to);
            sockets.remove(from);
            sockets.remove(to);
        }
    }

    /**
     * Accepts null because remote may not exist yet when setup fails.
     */
    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException ignored) {
        }
    }
}
