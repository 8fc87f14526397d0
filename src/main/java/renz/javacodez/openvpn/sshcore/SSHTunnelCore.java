/*
 * Runs an SSH tunnel as an Android service. A START intent reads the host, credentials and port
 * from a stored VPN profile and from settings. A worker thread then connects through an HTTP proxy
 * on localhost, authenticates by password and opens a dynamic port forwarder on local port 1080.
 * The SSH library calls back into this class to verify the host key, answer keyboard-interactive
 * prompts and report a lost connection, which may lead to reconnect attempts. All status output is
 * posted to a Handler owned by the service, so preference writes, log history, notifications and
 * listener callbacks run on that Handler's thread.
 */
package renz.javacodez.openvpn.sshcore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.iephdevs.ovpnsslssh.R;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionMonitor;
import com.trilead.ssh2.DynamicPortForwarder;
import com.trilead.ssh2.HTTPProxyData;
import com.trilead.ssh2.InteractiveCallback;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.LocalPortForwarder;
import com.trilead.ssh2.ServerHostKeyVerifier;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kpn.soft.dev.kpnrevolution.natives.Tun2Socks;

import renz.javacodez.openvpn.StatisticGraphData;
import renz.javacodez.openvpn.util.ConfigUtil;
import renz.javacodez.openvpn.util.SSHUtil;

public class SSHTunnelCore extends Service implements ServerHostKeyVerifier, InteractiveCallback,
        ConnectionMonitor, Handler.Callback {

    /**
     * Used both to create the channel and to build the notification on Android O and later, so the
     * two must stay equal.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "sshtunnel";
    /**
     * onStartCommand compares the intent action with these two strings; any other action does
     * nothing.
     */
    public static final String START_SSH = "START";
    public static final String STOP_SSH = "STOP";
    public static final String SSL_PORT = "SSL_PORT";
    /**
     * Written only in handleMessage from the state resource id of a type-10 message; isActive
     * returns it.
     */
    public static boolean isAlive;

    /**
     * Listeners are the keys and the value is a placeholder. The concurrent map lets updateState
     * iterate while listeners are added or removed from other threads.
     */
    private static ConcurrentHashMap<VPNListener, Object> vpnListeners = new ConcurrentHashMap<>();

    /**
     * Codes read by handleMessage. The two log overloads also use 9 and 10, which have no named
     * constant, so a new code must avoid both.
     */
    private static final int MSG_CONNECT_START = 0;
    private static final int MSG_CONNECT_FINISH = 1;
    private static final int MSG_CONNECT_SUCCESS = 2;
    private static final int MSG_CONNECT_FAIL = 3;
    private static final int MSG_DISCONNECT_FINISH = 4;
    /**
     * connectionLost neither reconnects nor stops the service while either flag is true. This
     * class only clears isConnecting, at the end of the worker thread.
     */
    public static volatile boolean isConnecting = false;
    public static volatile boolean isStopping = false;
    /**
     * Bounds the loop in reconnect. With 2 tries, the waits after failed attempts are 2000 ms and
     * then 4000 ms.
     */
    private static final int RECONNECT_TRIES = 2;
    private static final String TAG = "SSHTunnel";
    private static final String AUTH_PUBLICKEY = "publickey";
    private static final String AUTH_PASSWORD = "password";
    private static final String AUTH_KEYBOARDINTERACTIVE = "keyboard-interactive";

    /**
     * This class only appends to it, one entry per text log message, on the Handler thread.
     */
    public static ArrayDeque<String> logHistory = new ArrayDeque<String>();
    public static void setVPNListener(VPNListener vpnListener) {
        if (vpnListeners.containsValue(vpnListener)) {
            return;
        }
        // The listener is the key, so putting the same listener again still leaves a single entry.
        vpnListeners.put(vpnListener, 1);
    }

    public static void removeVPNListener(VPNListener vpnListener) {
        if (vpnListeners.containsKey(vpnListener)) {
            vpnListeners.remove(vpnListener);
        }
    }

    /**
     * A weak reference keeps this static field from holding the service in memory after it is
     * destroyed.
     */
    private static WeakReference<SSHTunnelCore> sRunningInstance = null;

    /**
     * Returns true only while a reference is set and its service has not been collected.
     */
    public static final boolean isServiceStarted() {
        WeakReference<SSHTunnelCore> instance = sRunningInstance;
        boolean started = false;
        if (instance != null) {
            if (instance.get() == null) {
                // the service has been collected; forget the stale reference
                sRunningInstance = null;
            } else {
                started = true;
            }
        }
        return started;
    }

    private void markServiceStarted() {
        sRunningInstance = new WeakReference<SSHTunnelCore>(this);
    }

    private void markServiceStopped() {
        sRunningInstance = null;
    }

    public StatisticGraphData.DataTransferStats getGraphStats() {
        return StatisticGraphData.getStatisticData().getDataTransferStats();
    }

    private SharedPreferences settings = null;

    private Connection connection;

    private LocalPortForwarder lpf;
    private DynamicPortForwarder dpf = null;
    /**
     * Written by the worker thread, by library callbacks and by onDisconnect. It gates the
     * authentication loop and the start of reconnect.
     */
    private volatile boolean connected = false;
    private String uuid;
    private String mHost, mUsername, mPassword;
    private int mPort, mLocalPort = 8989;
    /**
     * Filled only by isOnline, and only the first time it finds no active network.
     */
    private String reason = null;
    private Thread sshThread;
    private Handler handler;
    private NotificationManager notificationManager;
    private Notification.Builder notification;

    /**
     * Tries only the password method. Exceptions are logged and swallowed, so the retry loop in
     * connect keeps control and checks isAuthenticationComplete itself.
     */
    private void authenticate() {
        try {
            if (connection.isAuthMethodAvailable(mUsername, AUTH_PASSWORD)) {
                log("Password Auth Available");
                log(R.string.state_auth);
                if (connection.authenticateWithPassword(mUsername, mPassword))
                    log("Authenticate with password");
                else {
                    log("Incorrect Username or Password, Please check your Account details");
                    log(R.string.state_auth_failed);
                    log("Authentication failed");
                }

                // Returns after one password attempt whether it succeeded or not; the caller
                // decides whether to retry.
                return;
            }

        } catch (IllegalStateException e) {
            log("SSH: " + e.getMessage());
            Log.e(TAG, "Connection went away while we were trying to authenticate", e);
        } catch (Exception e) {
            log("SSH: " + e.getMessage());
            Log.e(TAG, "Problem during handleAuthentication()", e);
        }
    }

    /**
     * Runs three stages in order: open the connection, authenticate, then forward. It returns true
     * only when all three succeed, and is called from the worker thread and from reconnect.
     */
    public boolean connect() {
        try {
            log(R.string.state_connecting);
            /*
             * Begin SSH connection Authentication
             */
            connection = new Connection(mHost, mPort);
            HTTPProxyData proxyData = new HTTPProxyData("127.0.0.1", mLocalPort);
            connection.setProxyData(proxyData);
            log("SSH Compression Enabled");
            connection.setCompression(true);
            connection.addConnectionMonitor(this);
            // Passing this makes verifyServerHostKey decide on the host key. Both timeouts are 60
            // 000 ms.
            connection.connect(this, 60 * 1000, 60 * 1000);
            connected = true;
        } catch (Exception e) {
            log("SSH Error: " + e.getMessage());
            Log.e(TAG, "Problem in SSH connection thread during connecting", e);
            return false;
        }
        /*
         * Start SSH Authentication
         */
        try {
            int tries = 0;
            // Allows at most two attempts: tries++ compares 0 < 2 and then 1 < 2, and the third
            // check, 2 < 2, is false. The loop also ends early once authentication completes or
            // onDisconnect clears connected.
            while (connected && !connection.isAuthenticationComplete()
                    && tries++ < 2) {
                authenticate();
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            Log.e(TAG, "Problem in SSH connection thread during authentication", e);
            log(String.format("SSH: %s", e.getMessage()));
            return false;
        }
        /*
         * Start port forwarding
         */
        try {

            // If authentication is still incomplete after the loop, control falls through and
            // connect returns false.
            if (connection.isAuthenticationComplete()) {

                return enablePortForward();
            }

        } catch (Exception e) {
            Log.e(TAG, "Problem in SSH connection thread during enabling port", e);
            log(String.format("SSH: %s", e.getMessage()));
            return false;
        }
        return false;
    }

    @Override
    public void connectionLost(Throwable cause) {
        log("<b>Connection Lost</b>");
        // String.valueOf turns a null message into "null", so the contains checks below never get
        // a null receiver.
        String message = String.valueOf(cause != null ? cause.getMessage() : null);
        log("SSH: " + message);
        Log.d(TAG, "Connection Lost");
        Tun2Socks.Stop();
        SimpleDateFormat timestamp = new SimpleDateFormat("HH:mm:ss");
        if (!isConnecting && !isStopping) {
            if (isOnline()) {
                if (cause != null) {
                    // These two causes only log and return: there is no reconnect and no stopSelf.
                    if (message.contains("There was a problem during connect")) {
                        Log.e(TAG, "connection lost", cause);
                        return;
                    } else if (message.contains("Closed due to user request")) {
                        Log.e(TAG, "connection lost", cause);
                        return;
                    } else if (message.contains("The connect timeout expired")) {
                        if (!reconnect()) {
                            stopReconnect(timestamp);
                        }
                        return;
                    } else if (message.contains("socket closed")) {
                        // The result of reconnect is not checked here, so the service is not
                        // stopped on this path even if every try fails.
                        reconnect();
                        return;
                    } else {
                        // Any other cause message stops the service without a reconnect attempt.
                        Log.e(TAG, "connection lost: " + message);
                        stopReconnect(timestamp);
                        return;
                    }

                } else {
                    // A lost connection with no cause stops the service.
                    stopReconnect(timestamp);
                    return;
                }

            } else {
                // With no active network the service stops instead of retrying.
                stopReconnect(timestamp);
                return;
            }
        }
    }


    /**
     * Runs only if connected is still true. Each try calls onDisconnect, which clears connected
     * and hands the old connection and forwarder to a closing thread, and then runs a full
     * connect. The sleeps block the thread that reported the loss.
     */
    private boolean reconnect() {
        if (connected) {
            for (int tries = 1; tries <= RECONNECT_TRIES; tries++) {
                Log.d(TAG, "Reconnect tries: " + tries);
                onDisconnect();
                if (connect()) {
                    log(R.string.state_connected);
                    log("<b>Connected</b>");
                    handler.sendEmptyMessage(MSG_CONNECT_SUCCESS);

                    return true;
                } else {
                    log("<b>Reconnecting..</b>");
                    log(R.string.state_reconnecting);
                }
                int timeout = tries * 2000;
                try {
                    Thread.sleep(timeout);
                } catch (Exception e) {
                }

            }
        }
        return false;
    }

    public boolean enablePortForward() {

        try {
            // Binds the forwarder to fixed local port 1080; connect returns this method's result
            // as its own.
            dpf = connection.createDynamicPortForwarder(1080);
            log("Forward Successful");
            return true;
        } catch (Exception e) {
            log("SSH: " + e.getMessage());
            Log.e(TAG, "Could not create local port forward", e);
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets the process-wide default locale to English; replyToChallenge's toLowerCase then
        // uses that locale.
        Locale locale = new Locale("en");
        Locale.setDefault(locale);
        // The Handler is created in onCreate, so handleMessage runs on the thread that called
        // onCreate.
        handler = new Handler(this);
        settings = PreferenceManager.getDefaultSharedPreferences(this);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients talk to the service through intents and static
        // members.
        return null;
    }

    /**
     * Clears connection state at once, then does the slow closing on a new thread, so a STOP
     * intent does not block its caller.
     */
    public void onDisconnect() {
        connected = false;
        // close this connection only: a reconnect sets up the next one while this thread runs
        final DynamicPortForwarder oldDpf = dpf;
        final Connection oldConnection = connection;
        dpf = null;
        connection = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (oldDpf != null) {
                        oldDpf.close();
                    }
                } catch (Exception e) {
                }
                if (oldConnection != null) {
                    oldConnection.close();
                }
                try {
                    // Interrupts the worker thread, which may be blocked in connect or in one of
                    // its sleeps.
                    if (sshThread != null)
                        sshThread.interrupt();
                } catch (Exception e){}

                Tun2Socks.Stop();
            }
        }).start();
        log("SSH Connection Stopped");
        log("SSH Connection Close");
        log("<b>Tun2Socks Stopped</b>");
        // Sends the DESTROY_SERVICE_BUILDER action to OpenVPNService, the counterpart of the
        // ESTABLISH_SERVICE_BUILDER action sent on success.
        startService(new Intent(this, OpenVPNService.class).setAction("DESTROY_SERVICE_BUILDER"));
        log(R.string.state_disconnected);
        // MSG_DISCONNECT_FINISH makes handleMessage store isRunning and isSwitching as false.
        handler.sendEmptyMessage(MSG_DISCONNECT_FINISH);
        markServiceStopped();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service can be restarted with a null intent; then nothing starts and the
        // service stays sticky.
        if (intent == null) return START_STICKY;

        final String action = intent.getAction();
        if (action.equals(START_SSH)) {

            uuid = intent.getStringExtra("UUID");
            ProfileManager manager = getPM();
            VpnProfile profile = manager.get(this, uuid);
            ConfigUtil configUtil = ConfigUtil.getInstance(this);
            SSHUtil.setService(this);
            // The SSH host is the server name of the profile's first connection entry.
            mHost = profile.mConnections[0].mServerName;
            // Connection type 1 selects the SSH port setting and any other type selects the SSL
            // port. parseInt throws NumberFormatException if the stored text is not a number.
            mPort = Integer.parseInt( configUtil.getConnectionType() == 1 ?
                    configUtil.getSshPort() : configUtil.getSslPort());
            mUsername = profile.mUsername;
            mPassword = profile.mPassword;
            Log.d(TAG, "Service Start");
            log("Starting SSHTunnel");
            // connect blocks on network I/O and sleeps, so it runs on its own thread rather than
            // the thread that delivers intents.
            sshThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    log(R.string.state_connecting);
                    handler.sendEmptyMessage(MSG_CONNECT_START);
                    if (connect()) {
                        log(R.string.state_connected);
                        log("<b><font color=#49C53C>Connected</font></b>");
                        // FINISH is queued before SUCCESS or FAIL, so the isConnecting preference
                        // is cleared before isRunning is written.
                        handler.sendEmptyMessage(MSG_CONNECT_FINISH);
                        handler.sendEmptyMessage(MSG_CONNECT_SUCCESS);
                    } else {
                        log("<b><font color=#ff0000>Disconnected</font></b>");
                        log(R.string.state_disconnected);
                        handler.sendEmptyMessage(MSG_CONNECT_FINISH);
                        handler.sendEmptyMessage(MSG_CONNECT_FAIL);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {

                        }
                        connected = false;
                        // After a failed first connect, the service clears connected and stops
                        // itself after a one-second pause.
                        stopSelf();

                    }
                    isConnecting = false;
                }
            });
            sshThread.start();
            // The service is marked started as soon as the thread is launched, before connect has
            // any result.
            markServiceStarted();

        } else if (action.equals(STOP_SSH)) {

            onDisconnect();

        }
        return START_STICKY;
    }

    private ProfileManager getPM() {
        return ProfileManager.getInstance(this);
    }


    /**
     * Each prompt that contains "password", ignoring case, gets mPassword. Every other entry stays
     * null. For example, the prompts "Password:" and "OTP:" yield {mPassword, null}.
     */
    @Override
    public String[] replyToChallenge(String name, String instruction,
                                     int numPrompts, String[] prompt, boolean[] echo) throws Exception {
        String[] response = new String[numPrompts];

        for (int i = 0; i < numPrompts; i++) {
            if (prompt[i].toLowerCase().contains("password"))
                response[i] = mPassword;
        }
        return response;
    }

    /**
     * Treats any active network as online; it does not check whether the host can be reached.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            if (reason == null)
                reason = getString(R.string.state_nonetwork);

            return false;
        }
        return true;

    }

    /**
     * Clears connected before stopSelf so that a reconnect loop still running cannot start another
     * try.
     */
    public void stopReconnect(SimpleDateFormat timestamp) {
        connected = false;
        stopForeground(true);
        log("SSH Reconnecting Stopped");
        stopSelf();
    }
    @Override
    public boolean verifyServerHostKey(String hostname, int port,
                                       String serverHostKeyAlgorithm, byte[] serverHostKey) throws Exception {
        try {
            String fingerprint = KnownHosts.createHexFingerprint(
                    serverHostKeyAlgorithm, serverHostKey);

            log("Server Hostkey: " + fingerprint);
            log("Server Hostkey Algorithm: " + serverHostKeyAlgorithm);
            // the first key of a host is kept; a later different one is refused
            File knownHostsFile = new File(getFilesDir(), "known_hosts");
            // Without a stored file the database starts empty, so every key is reported as new and
            // gets saved.
            KnownHosts knownHosts = knownHostsFile.exists() ? new KnownHosts(knownHostsFile) : new KnownHosts();
            switch (knownHosts.verifyHostkey(hostname, serverHostKeyAlgorithm, serverHostKey)) {
                case KnownHosts.HOSTKEY_IS_OK:
                    return true;
                case KnownHosts.HOSTKEY_IS_NEW:
                    // Saves the key under this host name only, so a later connection to the same
                    // name must present the same key.
                    KnownHosts.addHostkeyToFile(knownHostsFile, new String[]{hostname},
                            serverHostKeyAlgorithm, serverHostKey);
                    return true;
                default:
                    log("Server Hostkey has changed, connection refused");
                    return false;
            }

        } catch (Exception e) {
            // Any error while checking or saving the key refuses the connection.
            log("SSH: " + e.getMessage());
            return false;
        }
    }


    /**
     * Can be called from any thread. The text is posted as message 9, and handleMessage logs it
     * and appends it to the history.
     */
    public void log(String logMessage) {
        handler.sendMessage(handler.obtainMessage(9, logMessage));
    }


    /**
     * Posts the state id as message 10, which drives the notification, isAlive and the listeners.
     */
    private void log(int resourceId) {
        EventMsg event = new EventMsg();
        event.state = resourceId;
        handler.sendMessage(handler.obtainMessage(10, event));
    }


    @Override
    public boolean handleMessage(Message msg) {
        // Every message gets its own editor, which is committed at the end even when nothing was
        // put. It always returns true, so the Handler treats the message as handled.
        SharedPreferences.Editor editor = settings.edit();

        switch (msg.what) {
            case MSG_CONNECT_START:
                editor.putBoolean("isConnecting", true);
                break;
            case MSG_CONNECT_FINISH:
                editor.putBoolean("isConnecting", false);
                editor.putBoolean("isSwitching", false);
                break;
            case MSG_CONNECT_SUCCESS:
                editor.putBoolean("isRunning", true);
                // A successful connect sends OpenVPNService the ESTABLISH_SERVICE_BUILDER action.
                startService(new Intent(this, OpenVPNService.class).setAction("ESTABLISH_SERVICE_BUILDER"));
                break;
            case MSG_CONNECT_FAIL:
                editor.putBoolean("isRunning", false);
                break;
            case MSG_DISCONNECT_FINISH:
                editor.putBoolean("isRunning", false);
                editor.putBoolean("isSwitching", false);
                break;
            case 9:
                String logStatus = (String) msg.obj;
                renz.javacodez.openvpn.logger.Log.i("",  logStatus);
                addHistory(logStatus);
                break;
            case 10:
                EventMsg eventMsg = (EventMsg) msg.obj;
                updateNotification(eventMsg.state);
                // Only these six state ids change isAlive; any other id leaves it as it was.
                switch (eventMsg.state) {
                    case R.string.state_connected:
                    case R.string.state_connecting:
                        isAlive = true;
                        break;
                    case R.string.state_disconnected:
                    case R.string.state_auth_failed:
                        isAlive = false;
                        break;
                    case R.string.state_reconnecting:
                    case R.string.state_auth:
                        isAlive = true;
                        break;
                }
                updateState(eventMsg.state);
                break;

        }
        editor.commit();
        return true;
    }

    private void addHistory(String logStatus) {
        logHistory.addLast(logStatus);
    }

    public static ArrayDeque<String> getLogHistory() {
        return logHistory;
    }

    private void updateState(final int resourceId) {
        // Posting defers the listeners until this handleMessage call has committed its preference
        // edits, and runs them on the Handler thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<VPNListener, Object> entry : vpnListeners.entrySet()) {
                    entry.getKey().updateState(resourceId);
                }
            }
        });
    }

    /**
     * Receives a string resource id such as R.string.state_connected for each state change.
     */
    public interface VPNListener {
        void updateState(int resourceId);
    }

    /**
     * Carries the string resource id of a state through message 10.
     */
    public class EventMsg {
        public int state;
    }

    public boolean isActive() {
        return isAlive;
    }

    /**
     * A disconnected state leaves the foreground and removes the notification. Every other state
     * rebuilds the notification and reposts it under id 1, both through notify and through
     * startForeground. The title says SSL only for connection type 2 and SSH otherwise.
     */
    private void updateNotification(int resId) {
        if (resId == R.string.state_disconnected) {
            stopForeground(true);
        } else {
            String mode = ConfigUtil.getInstance(this).getConnectionType() == 2 ? "SSL" : "SSH";
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating the channel on every update is allowed because the id stays the same;
                // Android keeps the existing channel.
                createNotificationChannel(notificationManager);
                notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    createNotificationChannel(notificationManager);
                    notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
                } else {
                    notification = new Notification.Builder(this);
                }
            }

            notification.setContentTitle(String.format("%s|%s", getString(R.string.app), mode));
            notification.setContentText(getString(resId));
            notification.setSmallIcon(getIcon(resId));
            notification.setOnlyAlertOnce(true);
            notification.setOngoing(true);
            notification.setWhen(new Date().getTime());
            Notification n = notification.getNotification();
            notificationManager.notify(1, n);
            startForeground(1, n);
        }
    }

    private void createNotificationChannel(NotificationManager mNotificationManager) {
        String name = "SSHTunnel Notification";
        String description = "Notification showing if the SSH Tunnel is running";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel notificationChannel =
                new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
        notificationChannel.setShowBadge(true);
        notificationChannel.setDescription(description);
        mNotificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Only connected, connecting and auth have their own icons. Every other state, reconnecting
     * included, uses the auth-failed icon.
     */
    private int getIcon(int resId) {
        switch (resId) {
            case R.string.state_connected:
                return R.drawable.ic_connected;
            case R.string.state_connecting:
                return R.drawable.ic_connecting;
            case R.string.state_auth:
                return R.drawable.ic_connecting;
        }
        return R.drawable.ic_auth_failed;
    }
}
