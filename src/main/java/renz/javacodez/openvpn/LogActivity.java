/*
 * Shows the tunnel log screen. On creation it replays the history kept by SSHTunnelCore through
 * Log.i, one line at a time with an empty tag, and it starts the LogView when the activity starts.
 */
package renz.javacodez.openvpn;

import android.os.Bundle;

import com.iephdevs.ovpnsslssh.R;

import java.util.ArrayDeque;

import renz.javacodez.openvpn.logger.Log;
import renz.javacodez.openvpn.sshcore.SSHTunnelCore;
import renz.javacodez.openvpn.view.LogView;

public class LogActivity extends MainBase {

    private LogView logView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_activity);
        logView = findViewById(R.id.logView);
        initLogHistory();
    }

    private void initLogHistory() {
        ArrayDeque<String> logHistory = SSHTunnelCore.getLogHistory();
        // getLogHistory may return null, and then nothing is replayed.
        if (logHistory != null) {
            for (String line : logHistory) {
                Log.i("", line);
            }
        }
    }

    @Override
    protected void onStart() {
        logView.onStart();
        super.onStart();
    }
}
