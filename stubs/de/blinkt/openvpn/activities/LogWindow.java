// Stand-in for the OpenVPN engine's log screen (the engine is a host program, not rebuilt): it
// shows the state lines that the stand-in engine reported, and each new one.
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

public class LogWindow extends Activity implements VpnStatus.StateListener {

    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
        for (String line : VpnStatus.getStateLines()) {
            text.append(line + "\n");
        }
        VpnStatus.addStateListener(this);
    }

    @Override
    protected void onDestroy() {
        VpnStatus.removeStateListener(this);
        super.onDestroy();
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        runOnUiThread(() -> text.append(logmessage + "\n"));
    }

    @Override
    public void setConnectedVPN(String uuid) {
    }
}
