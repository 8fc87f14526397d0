/*
 * Wraps the "ConfigUtil" shared preferences file with typed getters and setters for the tunnel
 * settings. The connection type picks the tunnel service and the relay mode. The proxy, port, SNI
 * and payload strings feed the injector. Setters use apply(), which queues the disk write but
 * updates the value that getters read at once. Unset strings read as "" and the connection type as
 * 0.
 */
package renz.javacodez.openvpn.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The tunnel settings that Main chooses and the services read, kept in shared preferences.
 */
public class ConfigUtil {

    private static ConfigUtil instance;
    private final Context context;
    private final SharedPreferences prefs;

    private ConfigUtil(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("ConfigUtil", Context.MODE_PRIVATE);
    }

    /**
     * Keeps only the application context, so an activity passed in is not retained. A call with a
     * different application context replaces the instance.
     */
    public static synchronized ConfigUtil getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ConfigUtil(context.getApplicationContext());
        }
        return instance;
    }

    public int getConnectionType() {
        return prefs.getInt("connection_type", 0);
    }

    public void setConnectionType(int type) {
        prefs.edit().putInt("connection_type", type).apply();
    }

    public String getSni() {
        return prefs.getString("sni", "");
    }

    public void setSni(String sni) {
        prefs.edit().putString("sni", sni).apply();
    }

    public String getPayload() {
        return prefs.getString("payload", "");
    }

    public void setPayload(String payload) {
        prefs.edit().putString("payload", payload).apply();
    }

    public String getProxy() {
        return prefs.getString("proxy", "");
    }

    public void setProxy(String proxy) {
        prefs.edit().putString("proxy", proxy).apply();
    }

    /**
     * Reads the value written by setProxyPort. InjectorService parses it with Integer.parseInt, so
     * an empty or non-numeric value fails that connection.
     */
    public String getPort() {
        return prefs.getString("proxy_port", "");
    }

    public void setProxyPort(String port) {
        prefs.edit().putString("proxy_port", port).apply();
    }

    public void setServerName(String name) {
        prefs.edit().putString("server_name", name).apply();
    }

    public String getSshPort() {
        return prefs.getString("ssh_port", "");
    }

    public void setSshPort(String port) {
        prefs.edit().putString("ssh_port", port).apply();
    }

    public String getSslPort() {
        return prefs.getString("ssl_port", "");
    }

    public void setSslPort(String port) {
        prefs.edit().putString("ssl_port", port).apply();
    }

    public void setIsCustomPayload(boolean isCustom) {
        prefs.edit().putBoolean("is_custom_payload", isCustom).apply();
    }
}
