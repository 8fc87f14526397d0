/*
 * Runs blocking HTTP fetches on new threads and hands the results back on the main looper. get()
 * makes one request with 10-second connect and read timeouts, rejects any status but 200 and reads
 * the body as UTF-8. ServerUpdate compares the remote list's Version with the stored or bundled
 * one and saves a newer list to Servers.js. ServerDuration sends the account credentials in the
 * query string and reads three duration strings. The URL, listener and, for durations, the
 * credentials must be set before start().
 */
package renz.javacodez.openvpn.json;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.iephdevs.ovpnsslssh.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import renz.javacodez.openvpn.util.Util;

/**
 * Fetches the server list and the account durations in the background and answers on the main
 * thread.
 */
public class JsonManager {

    /**
     * Moves a callback onto the main thread so listeners and toasts may touch the UI; a new
     * Handler per call is enough because it only wraps the main looper.
     */
    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // Any status other than 200 becomes an IOException, so callers handle it like any
            // other network failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            return read(connection.getInputStream());
        } finally {
            // Runs on success and on failure; by then read() has already closed the response
            // stream.
            connection.disconnect();
        }
    }

    static String read(InputStream in) throws IOException {
        // try-with-resources closes the stream passed in, so callers hand it over and must not use
        // it afterwards.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read blocks until at least one byte arrives or the stream ends, so the loop stops
            // only at end of stream.
            int n;
            while ((n = input.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    /**
     * Checks the remote server list against the local one and stores it when the remote Version is
     * higher.
     */
    public static class ServerUpdate {

        public interface OnUpdateListener {
            void onShowUpdate(String version);

            void onNoUpdateAvailable(String version);
        }

        private final Context context;
        private String url;
        private OnUpdateListener listener;

        public ServerUpdate(Context context) {
            this.context = context;
        }

        public void setURL(String url) {
            this.url = url;
        }

        public void setUpdateListener(OnUpdateListener listener) {
            this.listener = listener;
        }

        /** A newer Version than the current list's is written to Servers.js before it is shown. */
        public void start() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // parseToString rewrites the body through JSONObject, so a reply that is
                        // not a JSON object throws before anything is written.
                        String json = Util.Parser.parseToString(get(url));
                        final String version = new JSONObject(json).getString("Version");
                        final String current = currentVersion();
                        // A Version part that is not a number throws NumberFormatException here
                        // and ends in the error toast.
                        if (isNewer(version, current)) {
                            // Overwrites the stored list; currentVersion reads this file first
                            // from then on, so the bundled raw list only counts until the first
                            // saved update.
                            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), "Servers.js"))) {
                                out.write(json.getBytes(StandardCharsets.UTF_8));
                            }
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onShowUpdate(version);
                                }
                            });
                        } else {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onNoUpdateAvailable(current);
                                }
                            });
                        }
                    } catch (final Exception e) {
                        // Any failure (network, JSON, missing Version, bad number or file write)
                        // only shows a toast; neither listener method is called.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Update Error: " + e.getClass().getSimpleName(),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }).start();
        }

        private String currentVersion() throws Exception {
            File file = new File(context.getFilesDir(), "Servers.js");
            // The stored file wins over the bundled resource; the bundled text is passed through
            // parseToString, so it must be a JSON object too.
            String json = file.exists() ? read(new FileInputStream(file))
                    : Util.Parser.parseToString(read(context.getResources().openRawResource(R.raw.servers)));
            return new JSONObject(json).getString("Version");
        }

        /** Compares dotted numbers part by part, so 1.10 is newer than 1.9. */
        static boolean isNewer(String version, String current) {
            // "1.10" against "1.9": part 0 is equal, part 1 is 10 > 9, so it returns true. Missing
            // parts count as 0, so "2" against "2.0" returns false. Only a strictly higher version
            // returns true.
            String[] v = version.split("\\."), c = current.split("\\.");
            for (int i = 0; i < Math.max(v.length, c.length); i++) {
                int a = i < v.length ? Integer.parseInt(v[i].trim()) : 0;
                int b = i < c.length ? Integer.parseInt(c[i].trim()) : 0;
                if (a != b) return a > b;
            }
            return false;
        }
    }

    public static class ServerDuration {

        public static class Duration {
            /**
             * Filled from the reply keys premium, vip and private in that order; priv holds the
             * "private" value.
             */
            public String premium, vip, priv;
        }

        public interface DurationListener {
            void onShowDuration(Duration duration);

            void onError(String error);
        }

        private String url, user, pass;
        private DurationListener listener;

        public void setURL(String url) {
            this.url = url;
        }

        public void setListener(DurationListener listener) {
            this.listener = listener;
        }

        public void setUserPass(String user, String pass) {
            this.user = user;
            this.pass = pass;
        }

        /** Asks the URL for {premium, vip, private} with user and pass as query parameters. */
        public void start() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Adds with & when the URL already has a query, else with ?. A user "a b"
                        // is sent as user=a+b. A null url, user or pass throws inside the try and
                        // reaches onError.
                        JSONObject json = new JSONObject(get(url + (url.contains("?") ? "&" : "?")
                                + "user=" + URLEncoder.encode(user, "UTF-8")
                                + "&pass=" + URLEncoder.encode(pass, "UTF-8")));
                        final Duration duration = new Duration();
                        // getString throws when a key is missing, so a Duration with some fields
                        // unset is never delivered.
                        duration.premium = json.getString("premium");
                        duration.vip = json.getString("vip");
                        duration.priv = json.getString("private");
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onShowDuration(duration);
                            }
                        });
                    } catch (final Exception e) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // Only the exception's class name reaches the listener, for
                                // example "Duration Error: JSONException".
                                listener.onError("Duration Error: " + e.getClass().getSimpleName());
                            }
                        });
                    }
                }
            }).start();
        }
    }
}
