/*
 * Small static helpers: one sets up a bottom navigation bar, the other round-trips text through
 * org.json.
 */
package renz.javacodez.openvpn.util;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    /** Shows the label of every item, not only of the selected one, and keeps the items still. */
    public static void disableShiftMode(BottomNavigationView view) {
        view.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        view.setItemHorizontalTranslationEnabled(false);
    }

    public static class Parser {

        /** Reads the text as a JSON object and writes it back, so text that is not JSON throws. */
        public static String parseToString(String text) throws JSONException {
            // " {\"a\":1} " comes back as {"a":1}; a JSON array or plain text throws
            // JSONException.
            return new JSONObject(text).toString();
        }
    }
}
