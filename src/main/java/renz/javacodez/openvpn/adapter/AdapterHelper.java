/*
 * Supplies the spinner adapters, which both inflate the same category_item row. The server adapter
 * holds each server's JSON object and replaces the default toString() text with its Name in both
 * the closed view and the drop-down view. The network adapter shows its strings as ArrayAdapter
 * does by default.
 */
package renz.javacodez.openvpn.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.iephdevs.ovpnsslssh.R;

import org.json.JSONObject;

import java.util.List;

public class AdapterHelper {

    /** Shows each server's Name; getItem is the server's JSONObject. */
    public static class ServerAdapter extends ArrayAdapter<JSONObject> {

        public ServerAdapter(Context context, List<JSONObject> servers) {
            super(context, R.layout.category_item, servers);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return showName(position, super.getView(position, convertView, parent));
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return showName(position, super.getDropDownView(position, convertView, parent));
        }

        /**
         * ArrayAdapter has already filled the row with the object's toString(); this overwrites
         * it. optString gives "" when Name is absent, and the cast expects category_item's root to
         * be a TextView.
         */
        private View showName(int position, View view) {
            ((TextView) view).setText(getItem(position).optString("Name"));
            return view;
        }
    }

    /**
     * No override is needed: each network string is shown exactly as given.
     */
    public static class NetworkAdapter extends ArrayAdapter<String> {

        public NetworkAdapter(Context context, List<String> networks) {
            super(context, R.layout.category_item, networks);
        }
    }
}
