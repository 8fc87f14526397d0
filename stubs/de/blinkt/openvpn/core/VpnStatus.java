// Stand-in for the OpenVPN engine's status hub (the engine is a host program, not rebuilt): it
// keeps the state lines and hands each new state to the state listeners. The stand-in engine moves
// no tunnel data of its own (the injector counts the bytes), so byte-count listeners are only kept.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VpnStatus {

    private static final Set<StateListener> stateListeners = new CopyOnWriteArraySet<>();
    private static final Set<ByteCountListener> byteCountListeners = new CopyOnWriteArraySet<>();
    private static final List<String> stateLines = new ArrayList<>();

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public static void addStateListener(StateListener listener) {
        // Adding a listener does not replay the last state here. The engine calls a new state
        // listener at once with the current state.
        stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.add(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    public static void updateStateString(String state, String message, ConnectionStatus level) {
        synchronized (stateLines) {
            stateLines.add(message);
        }
        for (StateListener listener : stateListeners) {
            // localizedResId is always 0 here, where the engine passes a string resource, so
            // listeners must use the message instead.
            listener.updateState(state, message, 0, level);
        }
    }

    public static String getLastCleanLogMessage(Context context) {
        synchronized (stateLines) {
            return stateLines.isEmpty() ? null : stateLines.get(stateLines.size() - 1);
        }
    }

    public static List<String> getStateLines() {
        synchronized (stateLines) {
            return new ArrayList<>(stateLines);
        }
    }
}
