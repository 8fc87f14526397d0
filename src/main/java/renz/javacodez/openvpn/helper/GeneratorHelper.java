/*
 * Builds an HTTP request template from a chosen method and host and stores it as the payload
 * setting, which the injector expands for each connection. show() inflates the dialog and prefills
 * the host with the profile's first server name when setVpnProfile was called. It wires both
 * buttons to dismiss the dialog and report to the listener. setCancelListener must be called
 * before show(), because both click handlers call the listener without a null check.
 */
package renz.javacodez.openvpn.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.iephdevs.ovpnsslssh.R;

import de.blinkt.openvpn.VpnProfile;

import renz.javacodez.openvpn.util.ConfigUtil;

/**
 * The payload generator: a dialog that builds a payload from a request method and a host and
 * stores it as the payload.
 */
public class GeneratorHelper {

    /**
     * Methods offered in the spinner, in this order; the spinner starts on the first one.
     */
    private static final String[] METHODS = {"CONNECT", "GET", "POST", "PUT", "HEAD"};
    private final Context context;
    private VpnProfile vpnProfile;
    private CancelListener cancelListener;

    public interface CancelListener {
        /** status is true when the dialog was cancelled, false when a payload was generated. */
        void onCancel(boolean status);
    }

    public GeneratorHelper(Context context) {
        this.context = context;
    }

    public void setVpnProfile(VpnProfile vpnProfile) {
        this.vpnProfile = vpnProfile;
    }

    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void show() {
        View view = LayoutInflater.from(context).inflate(R.layout.generator_dialog, null);
        final Spinner method = view.findViewById(R.id.generator_method);
        final EditText host = view.findViewById(R.id.generator_host);
        Button generate = view.findViewById(R.id.generator_generate);
        Button cancel = view.findViewById(R.id.generator_cancel);
        method.setAdapter(new ArrayAdapter<>(context, R.layout.category_item, METHODS));
        // Expects the profile to have at least one connection; only the first one's server name is
        // used.
        if (vpnProfile != null) host.setText(vpnProfile.mConnections[0].mServerName);
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle("Payload Generator").setView(view).create();
        generate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With GET and host example.com the stored text is "GET [host_port]
                // HTTP/1.1[crlf]Host: example.com[crlf][crlf]". The placeholders stay literal here
                // and are replaced per request by InjectorService.payload.
                ConfigUtil.getInstance(context).setPayload(method.getSelectedItem() + " [host_port] HTTP/1.1[crlf]Host: "
                        + host.getText().toString() + "[crlf][crlf]");
                dialog.dismiss();
                // false tells the listener that a payload was saved rather than the dialog
                // cancelled.
                cancelListener.onCancel(false);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                cancelListener.onCancel(true);
            }
        });
        dialog.show();
    }
}
