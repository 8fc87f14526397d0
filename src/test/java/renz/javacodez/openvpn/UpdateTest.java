/*
 * Each test boots Main through AndroidHost and feeds it a server list. It then checks the
 * spinners, the dialog or toast shown, and whether Servers.js is left in the app's files
 * directory. Online tests serve the list from a JDK HttpServer on a free loopback port and wait
 * for the dialog the update ends with. Offline tests drive the bottom bar, the choice dialog and
 * the file picker, pumping the host after each click. tearDown stops the server and the host after
 * every test.
 */
package renz.javacodez.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.angads25.filepicker.view.FilePickerDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.iephdevs.ovpnsslssh.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import renz.javacodez.openvpn.json.JsonManager;

/** Server-list updates: online through ServerUpdate against a loopback server, offline through the picker. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Version 2, with one server and one network. The bundled list is version 1, as
     * sameVersionGivesNoUpdate shows, so this one counts as newer and replaces both spinners with
     * single entries.
     */
    private static final String NEW_LIST = "{\"Version\":\"2\",\"Servers\":[{\"Name\":\"New\",\"Category\":\"PREMIUM\","
            + "\"IP\":\"127.0.0.1\",\"Port\":\"2222\",\"SSHPort\":\"2222\",\"SSLPort\":\"4443\","
            + "\"ProxySettings\":{\"Squid\":\"127.0.0.1\",\"Port\":\"8080\"}}],"
            + "\"Networks\":[{\"Name\":\"Fresh\",\"Payload\":\"[crlf]\"}],\"SSLNetworks\":[]}";

    private final AndroidHost host = new AndroidHost();
    private final File serversJs = new File(host.app.getFilesDir(), "Servers.js");
    private HttpServer server;
    private Main main;

    @After
    public void tearDown() {
        // Null in tests that never call serve.
        if (server != null) server.stop(0);
        host.shutdown();
    }

    private String serve(String body) throws Exception {
        // Port 0 lets the system pick a free port, and the URL is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/servers.json", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/servers.json";
    }

    /** Runs the online update as Main's ONLINE choice does, with the given URL. */
    private AlertDialog updateFrom(String url, String title) {
        main = host.startMain().get();
        JsonManager.ServerUpdate update = new JsonManager.ServerUpdate(main);
        update.setURL(url);
        // Main receives the result, and that is what reloads its spinners once the user accepts.
        update.setUpdateListener(main);
        update.start();
        // Waits until the latest dialog is an AlertDialog with a message view whose text contains
        // title. The null check runs before message, which would fail on a dialog without that
        // view.
        assertTrue(host.waitFor(10, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.message) != null
                && message((AlertDialog) ShadowDialog.getLatestDialog()).contains(title)));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private String serverName(int position) {
        // The toString of a server entry is its JSON text, which is why callers look for the name
        // with its quotes.
        return ((Spinner) main.findViewById(R.id.server_list)).getItemAtPosition(position).toString();
    }

    @Test
    public void newerVersionIsOfferedAndUpdateReloadsTheLists() throws Exception {
        AlertDialog dialog = updateFrom(serve(NEW_LIST), "New Server Update Available Version: 2");
        // The download is saved before the user answers, so Servers.js already exists while the
        // dialog is open.
        assertTrue(serversJs.exists());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work started by the click run before the lists are read.
        host.pump();
        assertEquals(1, ((Spinner) main.findViewById(R.id.server_list)).getCount());
        assertTrue(serverName(0).contains("\"New\""));
        assertEquals("Fresh", ((Spinner) main.findViewById(R.id.network_list)).getItemAtPosition(0));
    }

    @Test
    public void cancellingTheUpdateDeletesServersJs() throws Exception {
        AlertDialog dialog = updateFrom(serve(NEW_LIST), "Version: 2");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.pump();
        // Cancelling removes the downloaded file, so a fresh Main falls back to the bundled list
        // of two servers.
        assertFalse(serversJs.exists());
        main = host.startMain().get();
        assertEquals(2, ((Spinner) main.findViewById(R.id.server_list)).getCount());
    }

    @Test
    public void sameVersionGivesNoUpdate() throws Exception {
        // Serving the bundled raw list back gives the same version, so no update is offered and
        // nothing is saved.
        String bundled = new String(host.app.getResources().openRawResource(R.raw.servers).readAllBytes(), StandardCharsets.UTF_8);
        updateFrom(serve(bundled), "Your current Server Version is 1");
        assertFalse(serversJs.exists());
    }

    @Test
    public void unreachableUrlGivesAToastAndChangesNothing() throws Exception {
        main = host.startMain().get();
        JsonManager.ServerUpdate update = new JsonManager.ServerUpdate(main);
        // Relies on nothing listening on loopback port 1. The connection then fails, and an error
        // toast is shown instead of a dialog.
        update.setURL("http://127.0.0.1:1/servers.json");
        update.setUpdateListener(main);
        update.start();
        assertTrue(host.waitFor(10, () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Update Error")));
        assertFalse(serversJs.exists());
    }

    /** Picks the file in the picker that the bottom bar's Update, OFFLINE opens. */
    private void importFile(String name, String content) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // Granted up front because the picker reads from external storage.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ((BottomNavigationView) main.findViewById(R.id.bottom_navi)).setSelectedItemId(R.id.menu_update);
        host.pump();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the choice list is OFFLINE, which opens the file picker.
        choice.getListView().performItemClick(null, 1, 1);
        host.pump();
        FilePickerDialog picker = (FilePickerDialog) ShadowDialog.getLatestDialog();
        picker.markFiles(Collections.singletonList(file.getAbsolutePath()));
        picker.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
        host.pump();
    }

    @Test
    public void offlineImportReplacesTheListsAndRejectsOtherFiles() throws Exception {
        main = host.startMain().get();
        // Main must already be running, since importFile works through its views. A .txt file is
        // turned down by its extension alone.
        importFile("list.txt", NEW_LIST);
        assertEquals("The file extension must end with .js", ShadowToast.getTextOfLatestToast());
        assertFalse(serversJs.exists());

        importFile("list.js", NEW_LIST);
        assertEquals("Update Success!", ShadowToast.getTextOfLatestToast());
        assertTrue(serverName(0).contains("\"New\""));
        assertEquals("Fresh", ((Spinner) main.findViewById(R.id.network_list)).getItemAtPosition(0));

        // Keeps a copy of the good list, to show that a file that is not JSON leaves Servers.js as
        // it was.
        String saved = new String(Files.readAllBytes(serversJs.toPath()), StandardCharsets.UTF_8);
        importFile("broken.js", "not json");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Update Error: "));
        assertEquals(saved, new String(Files.readAllBytes(serversJs.toPath()), StandardCharsets.UTF_8));
    }
}
