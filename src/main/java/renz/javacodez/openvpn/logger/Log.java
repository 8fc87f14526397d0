/*
 * Mirrors each info line to Android's log and to every registered LogView. Views sit in a
 * synchronized set backed by a WeakHashMap, so a view the UI drops can be collected and leaves the
 * set without any remove call.
 */
package renz.javacodez.openvpn.logger;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import renz.javacodez.openvpn.view.LogView;

/**
 * Writes to android.util.Log and to every log view on screen.
 */
public class Log {

    private static final Set<LogView> views = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<LogView, Boolean>()));

    public static void addView(LogView view) {
        views.add(view);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
        // Iterating a synchronized set needs its lock held, or a concurrent addView could throw
        // ConcurrentModificationException.
        synchronized (views) {
            for (LogView view : views) {
                view.addLine(msg);
            }
        }
    }
}
