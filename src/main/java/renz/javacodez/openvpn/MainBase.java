/*
 * Base activity that shares service and configuration handling with its subclasses. doBind binds
 * the injector service and the OpenVPN service. Their connection callbacks fill the injector and
 * mService fields, which stopVPN then uses to stop the chosen tunnel type. Server configuration is
 * read as JSON from Servers.js in the app files directory, or from the bundled raw resource if
 * that file is absent. startImport replaces that file and tells Main to reload.
 */
package renz.javacodez.openvpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.iephdevs.ovpnsslssh.R;

import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import renz.javacodez.openvpn.openvpncore.InjectorService;
import renz.javacodez.openvpn.sshcore.SSHTunnelCore;
import renz.javacodez.openvpn.util.Util;

public abstract class MainBase extends AppCompatActivity {

    /**
     * Set when the OpenVPN service binding connects and cleared on disconnect. It stays null until
     * then, so every use checks it.
     */
    private IOpenVPNServiceInternal mService;
    /**
     * Set only by mInjectorConnection, so it is null before doBind's binding completes and after a
     * disconnect.
     */
    private InjectorService injector;

    /**
     * prepareService compares this against the concatenated toCharsString of every signing
     * signature.
     */
    public static final String EXPECTED_SIGNATURE =
            "308203a830820290a003020102020473a96994300d06092a864886f70d0101050500308194310b3009060355040613025048310f300d06035504080c065427626f6c69310f300d06035504070c065427626f6c693127302506035504090c1e4b656d6174752c4c616d626c6574652c536f75746820436f74616261746f3110300e060355040a0c07416e64726f69643110300e060355040b0c07416e64726f69643116301406035504030c0d47616d6520556e6976657273653020170d3139303632363033343731385a180f32313139313031303033343731385a308194310b3009060355040613025048310f300d06035504080c065427626f6c69310f300d06035504070c065427626f6c693127302506035504090c1e4b656d6174752c4c616d626c6574652c536f75746820436f74616261746f3110300e060355040a0c07416e64726f69643110300e060355040b0c07416e64726f69643116301406035504030c0d47616d6520556e69766572736530820122300d06092a864886f70d01010105000382010f003082010a0282010100b7710de0cc7177f56aac8ae555e3d359c5f7074b41f8cab0c21faf92e9d3722a0b1be0387d4a82025c1bd4d7f7cb987d7dc532f358d45ecb286f5a8635c64ee536ce5a7bae0b33dddd2015a103fc562d06ec5ae31180aa5352a1d5a669034798a9fb7ea9b843d33afb3acf02beab7f0e78e5a4c0ef3b31b6b0b68614a8411b3cf826429e856c4dd175747d55275e85d705ac0ee9de4127737954577c020ae084fb962ae0ff94050c98d4bc814ef353b6dd51a505e44bbc48c54f9f12805527094db66ec1d3fb5df438a2ecf215808233e595f32ee581421d8943b01d12bee869d20228ebd69c451082b829dc37d5323e068eb974b49e295cf87feb1ab05b14c30203010001300d06092a864886f70d01010505000382010100775688f7310447080683127672af581ac790d193858d5d90084c74401957d124438c8752f94923d34a80c3569407685e34c0e2d71af3f6d7c8be7ab21994fb0693a30dd034104e28d89d1f6ae1a6ecceee96de37d3ce9dd78ff1ae7d6b78e4d24d90e5ff6a77ba8c8c4c48a15c248ce819a06fb9c9e87230fbbb15883fdec03b75eec43fa9b44be0879b7d02ed0225c7950175cf41de0d6f47564aa6d7f7e004071540dc537e56d72e9e57089285e472ef3cd76b91887ac85be39e0ab91207e1f5def80089ffbb467fd6aa030a79f26092f1fdc13c405b7e263814fe22df39586775655a81d90af9104d42f0a33110062ef64799d55687ab6c2e1c11ac003a80";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Binding is asynchronous, so both fields stay null until the callbacks below run.
     * BIND_AUTO_CREATE creates each service if it is not already running.
     */
    protected void doBind() {
        bindService(new Intent(this, InjectorService.class), mInjectorConnection,
                Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, OpenVPNService.class)
                .setAction("de.blinkt.openvpn.START_SERVICE"), mConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Call this only after doBind. unbindService throws IllegalArgumentException for a connection
     * that is not bound.
     */
    protected void doUnbind() {
        if (mConnection != null)
            unbindService(mConnection);
        if (mInjectorConnection != null)
            unbindService(mInjectorConnection);
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    private ServiceConnection mInjectorConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the binder to be InjectorService.MyBinder. getService then hands
            // back the service object directly.
            InjectorService.MyBinder binder = (InjectorService.MyBinder) service;
            injector = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            injector = null;
        }
    };

    /**
     * selectedTunnelType is a view id for the tunnel type choice. An id that matches none of the
     * three types does nothing. Any exception, including one from the remote stopVPN call, is
     * swallowed.
     */
    protected void stopVPN(int selectedTunnelType) {
        try {
            if (selectedTunnelType == R.id.type_openvpn) {
                if (injector != null) {
                    injector.stopInjector();
                }
                if (mService != null) {
                    mService.stopVPN(true);
                }
            } else if (selectedTunnelType == R.id.type_ssh_proxy) {
                // Both SSH tunnel types are stopped the same way.
                stopSSH();
            } else if (selectedTunnelType == R.id.type_ssh_ssl) {
                stopSSH();
            }
        } catch (Exception ignored) {
        }
    }

    private void stopSSH() {
        if (injector != null) injector.stopInjector();
        Intent intent = new Intent(this, SSHTunnelCore.class);
        // The SSH tunnel is stopped by sending a STOP action through startService, not through a
        // binding. The injector is stopped first if it is bound.
        intent.setAction("STOP");
        startService(intent);
    }

    // Kills the process when the app is not signed with the expected certificate.
    protected void prepareService() {
        final String signatures = getAppSignature();
        if (!signatures.equals(MainBase.EXPECTED_SIGNATURE)) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    private String getAppSignature() {
        try {
            StringBuilder builder = new StringBuilder();
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // With several signers, their strings are joined with no separator. The result
            // therefore equals the constant only for the same signatures in the same order.
            for (Signature signature : packageInfo.signatures) {
                builder.append(signature.toCharsString());
            }
            return builder.toString();
        } catch (Exception ex) {
            // Any failure, such as the package lookup failing, gives null instead of a string.
            return null;
        }
    }

    /**
     * Servers.js in the files directory takes priority over the bundled resource. Only the bundled
     * copy goes through Util.Parser.parseToString, because startImport stores its file already
     * parsed. Any read or JSON error returns null.
     */
    protected JSONObject getJSONObject() {
        File file = new File(this.getFilesDir(), "Servers.js");
        try {
            if (file.exists()) {
                String jsonString = readStream(new FileInputStream(file));
                return new JSONObject(jsonString);
            } else {
                InputStream inputStream = getResources().openRawResource(R.raw.servers);
                String jsonString = readStream(inputStream);
                jsonString = Util.Parser.parseToString(jsonString);
                return new JSONObject(jsonString);
            }
        } catch (Exception e) {
            return null;
        }
    }

    protected JSONArray getServersArray() {
        try {
            // If getJSONObject returns null, the NullPointerException is caught here and null is
            // returned. A missing "Servers" key also returns null.
            return getJSONObject().getJSONArray("Servers");
        } catch (Exception e) {
            return null;
        }
    }

    protected JSONArray getNetworksArray() {
        try {
            // Same null handling as getServersArray, for the "Networks" key.
            return getJSONObject().getJSONArray("Networks");
        } catch (Exception e) {
            return null;
        }
    }

    protected JSONArray getSSLNetworksArray() {
        try {
            // Same null handling as getServersArray, for the "SSLNetworks" key.
            return getJSONObject().getJSONArray("SSLNetworks");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes with the platform default charset. A read error ends the loop, and whatever was read
     * so far is returned. The stream is closed.
     */
    protected String readStream(InputStream in) {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            char[] buff = new char[1024];
            int read;
            // read returns -1 at end of stream, and that ends the loop. A buffer of 1024 chars is
            // filled at most per pass.
            while ((read = reader.read(buff, 0, buff.length)) > 0) {
                builder.append(buff, 0, read);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
        return builder.toString();
    }


    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Reads the chosen file and parses it with Util.Parser.parseToString, then overwrites
     * Servers.js with the result. Later getJSONObject calls read it directly. On success, Main
     * reloads its server list from index 0 and its default network.
     */
    protected void startImport(Main mainActivity, String filepath) {
        File file = new File(filepath);
        try {
            String jsonString = readStream(new FileInputStream(file));
            jsonString = Util.Parser.parseToString(jsonString);
            File newFile = new File(this.getFilesDir(), "Servers.js");
            OutputStream outputStream = new FileOutputStream(newFile);
            try {
                // getBytes uses the platform default charset, the same one readStream decodes
                // with.
                outputStream.write(jsonString.getBytes());
                outputStream.flush();
            } finally {
                // The stream closes even when the write fails. That exception then reaches the
                // outer catch and is shown as an error toast.
                outputStream.close();
            }
            mainActivity.loadServers(0);
            mainActivity.loadDefaultNetwork();
            showToast("Update Success!");
        } catch (Exception e) {
            // For example, a file that cannot be opened shows "Update Error:
            // java.io.FileNotFoundException - " followed by the exception message.
            showToast(String.format("Update Error: %s - %s", e.getClass().getName(),
                    e.getMessage()));
        }
    }
}
