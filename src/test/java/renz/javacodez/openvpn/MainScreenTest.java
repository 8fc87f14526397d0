/*
 * Runs the main screen the way a user would: spinners for category, server and network, the
 * account section, the tunnel type buttons, the custom payload and generator dialogs, the
 * navigation bar and the back button. Most tests start Main, change something, then start a fresh
 * Main through the same host to check what was saved. Selections go through select so that the
 * spinner listeners run before the next assertion. The last test counts the threads the screen
 * starts and checks that they end once it is destroyed.
 */
package renz.javacodez.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.iephdevs.ovpnsslssh.R;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import renz.javacodez.openvpn.util.ConfigUtil;

/** The main screen as a user runs it: lists, account, choices, tunnel type, custom payload, menus. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final AndroidHost host = new AndroidHost();
    private Main main;

    @After
    public void tearDown() {
        host.shutdown();
    }

    private Spinner spinner(int id) {
        return main.findViewById(id);
    }

    private void select(int spinner, int position) {
        // setSelection only queues the listener call, so pumping runs it before the test reads
        // what it changed.
        spinner(spinner).setSelection(position);
        host.pump();
    }

    @Test
    public void startShowsCategoriesServersNetworksAndStatus() {
        main = host.startMain().get();
        // The bundled list gives three categories with PREMIUM first, two PREMIUM servers, and two
        // networks for the default OpenVPN type, with "Direct" first.
        assertEquals(3, spinner(R.id.category_spin).getCount());
        assertEquals("PREMIUM", spinner(R.id.category_spin).getItemAtPosition(0));
        assertEquals(2, spinner(R.id.server_list).getCount());
        assertEquals("Direct", spinner(R.id.network_list).getItemAtPosition(0));
        assertEquals(2, spinner(R.id.network_list).getCount());
        assertTrue(((RadioButton) main.findViewById(R.id.type_openvpn)).isChecked());
    }

    @Test
    public void accountSectionTogglesAndSaveIsShownOnNextStart() {
        main = host.startMain().get();
        View section = main.findViewById(R.id.lyt_expand_input);
        main.findViewById(R.id.bt_toggle_input).performClick();
        // The section is given up to two seconds to become visible, and the result is asserted
        // afterwards since waitFor's own return value is ignored here.
        host.waitFor(2, () -> section.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, section.getVisibility());
        ((EditText) main.findViewById(R.id.vpn_username)).setText("alice");
        ((EditText) main.findViewById(R.id.vpn_password)).setText("secret");
        main.findViewById(R.id.bt_save_input).performClick();
        assertTrue(host.waitFor(2, () -> section.getVisibility() == View.GONE));

        // A fresh Main must load the saved username and password back into the fields.
        main = host.startMain().get();
        assertEquals("alice", ((EditText) main.findViewById(R.id.vpn_username)).getText().toString());
        assertEquals("secret", ((EditText) main.findViewById(R.id.vpn_password)).getText().toString());
    }

    @Test
    public void categoryListsOnlyItsServersSavesTheirProfilesAndChoicesAreRemembered() throws Exception {
        main = host.startMain().get();
        // Choosing category 1 leaves one server, from the VIP category, and a profile named "Local
        // VIP-VIP" with that server's IP and Port; the PRIVATE category was never chosen, so it
        // has no profile.
        select(R.id.category_spin, 1);
        assertEquals(1, spinner(R.id.server_list).getCount());
        JSONObject server = (JSONObject) spinner(R.id.server_list).getItemAtPosition(0);
        assertEquals("VIP", server.getString("Category"));
        VpnProfile profile = ProfileManager.getInstance(main).getProfileByName("Local VIP-VIP");
        assertEquals(server.getString("IP"), profile.mConnections[0].mServerName);
        assertEquals(server.getString("Port"), profile.mConnections[0].mServerPort);
        assertEquals(null, ProfileManager.getInstance(main).getProfileByName("Local Private-PRIVATE"));
        select(R.id.category_spin, 0);
        select(R.id.server_list, 1);
        select(R.id.network_list, 1);

        // A fresh Main must restore category 0, server 1 and network 1 as they were last chosen.
        main = host.startMain().get();
        assertEquals(0, spinner(R.id.category_spin).getSelectedItemPosition());
        assertEquals(1, spinner(R.id.server_list).getSelectedItemPosition());
        assertEquals(1, spinner(R.id.network_list).getSelectedItemPosition());
    }

    @Test
    public void sslTypeListsSslNetworksAndTheTypeIsRemembered() {
        main = host.startMain().get();
        // Clicking the SSL type swaps the network list to its TLS networks and stores connection
        // type 2.
        main.findViewById(R.id.type_ssh_ssl).performClick();
        assertEquals("Example TLS", spinner(R.id.network_list).getItemAtPosition(0));
        assertEquals(2, ConfigUtil.getInstance(main).getConnectionType());

        main = host.startMain().get();
        assertTrue(((RadioButton) main.findViewById(R.id.type_ssh_ssl)).isChecked());
        assertEquals("Disconnected", ((TextView) main.findViewById(R.id.status)).getText().toString());
        // After a restart the SSL type stays checked, and switching back to the proxy type brings
        // back its two networks with "Direct" first.
        assertEquals("Example Org TLS", spinner(R.id.network_list).getItemAtPosition(1));
        main.findViewById(R.id.type_ssh_proxy).performClick();
        assertEquals("Direct", spinner(R.id.network_list).getItemAtPosition(0));
        assertEquals(2, spinner(R.id.network_list).getCount());
    }

    private Dialog openCustomPayload() {
        // Clicking the toggle opens the dialog; the newest shown dialog is taken to be that one.
        main.findViewById(R.id.custom_payload).performClick();
        host.pump();
        return ShadowDialog.getLatestDialog();
    }

    private void save(Dialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.findViewById(R.id.custom_btn_save).performClick();
        host.pump();
    }

    @Test
    public void customPayloadDialogSavesPayloadOrSniAndCancelUnticks() {
        main = host.startMain().get();
        ToggleButton toggle = main.findViewById(R.id.custom_payload);
        Dialog dialog = openCustomPayload();
        // An empty payload only shows a toast and keeps the dialog open; a valid one is saved and
        // closes it.
        save(dialog, R.id.custom_payload_input, "");
        assertEquals("Payload is empty!", ShadowToast.getTextOfLatestToast());
        save(dialog, R.id.custom_payload_input, "GET / HTTP/1.1[crlf][crlf]");
        assertEquals("GET / HTTP/1.1[crlf][crlf]", ConfigUtil.getInstance(main).getPayload());
        assertFalse(dialog.isShowing());

        main.findViewById(R.id.type_ssh_ssl).performClick();
        // The toggle is unticked first because each click flips it, and these tests expect the
        // dialog to open when the click ticks it.
        toggle.setChecked(false);
        dialog = openCustomPayload();
        // With the SSL type chosen, the same dialog saves an SNI instead, and an empty one is
        // refused with its own toast.
        save(dialog, R.id.custom_sni_input, "");
        assertEquals("SNI Host cannot be empty!", ShadowToast.getTextOfLatestToast());
        save(dialog, R.id.custom_sni_input, "sni.example.net");
        assertEquals("sni.example.net", ConfigUtil.getInstance(main).getSni());

        toggle.setChecked(false);
        dialog = openCustomPayload();
        // Opening the dialog ticks the toggle, and Cancel unticks it again.
        assertTrue(toggle.isChecked());
        dialog.findViewById(R.id.custom_btn_cancel).performClick();
        assertFalse(toggle.isChecked());
    }

    /** The newest shown dialog that holds the view. */
    private static Dialog dialogWith(int id) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).findViewById(id) != null) return shown.get(i);
        }
        throw new AssertionError("no dialog shows " + id);
    }

    @Test
    public void generatorStoresPayloadThatMainShowsAndCancelUnticks() {
        main = host.startMain().get();
        ToggleButton toggle = main.findViewById(R.id.custom_payload);
        Dialog custom = openCustomPayload();
        custom.findViewById(R.id.custom_btn_advance).performClick();
        host.pump();
        Dialog generator = dialogWith(R.id.generator_host);
        assertEquals("127.0.0.1", ((EditText) generator.findViewById(R.id.generator_host)).getText().toString());
        ((EditText) generator.findViewById(R.id.generator_host)).setText("bug.example.com");
        generator.findViewById(R.id.generator_generate).performClick();
        // Generate writes the CONNECT payload with the given Host to ConfigUtil and into the open
        // custom dialog's field, ticks the toggle and disables the network list.
        String payload = "CONNECT [host_port] HTTP/1.1[crlf]Host: bug.example.com[crlf][crlf]";
        assertEquals(payload, ConfigUtil.getInstance(main).getPayload());
        assertEquals(payload, ((EditText) custom.findViewById(R.id.custom_payload_input)).getText().toString());
        assertTrue(toggle.isChecked());
        assertFalse(spinner(R.id.network_list).isEnabled());

        custom.findViewById(R.id.custom_btn_advance).performClick();
        host.pump();
        // Cancelling the generator unticks the toggle and turns the network list back on.
        dialogWith(R.id.generator_cancel).findViewById(R.id.generator_cancel).performClick();
        assertFalse(toggle.isChecked());
        assertTrue(spinner(R.id.network_list).isEnabled());
    }

    @Test
    public void aboutContactExitAndBack() {
        main = host.startMain().get();
        BottomNavigationView bar = main.findViewById(R.id.bottom_navi);
        // About must open the same developer dialog both from the bottom bar and from the options
        // menu.
        bar.setSelectedItemId(R.id.menu_about);
        host.pump();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.developer));
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(main).clickMenuItem(R.id.menu_about);
        host.pump();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.developer));

        bar.setSelectedItemId(R.id.menu_contact_us);
        // Contact must start a VIEW intent whose data is the app's link_facebook string.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(main.getString(R.string.link_facebook), browser.getDataString());

        // Back must show the minimize-or-exit dialog, and Exit on the bottom bar must finish Main.
        main.onBackPressed();
        host.pump();
        assertEquals("Do you want to Minimize or Exit?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        bar.setSelectedItemId(R.id.menu_exit);
        assertTrue(main.isFinishing());
    }

    @Test
    public void pausingResumingAndClosingTheScreenLeavesNoThreadOfItsOwn() {
        // Snapshot of the live threads before the screen starts, so only threads created after it
        // are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<Main> screen = host.startMain();
        for (int i = 0; i < 3; i++) {
            // Three pause and resume cycles check that resuming does not leave threads from
            // earlier cycles running.
            screen.pause().resume();
        }
        Set<Thread> own = new HashSet<>(Thread.getAllStackTraces().keySet());
        own.removeAll(before);
        // the screen's own: its figures' timers and its graph's status thread
        own.removeIf(thread -> !thread.getName().startsWith("Timer-") && !thread.getName().equals("started"));
        screen.pause().stop().destroy();
        // After pause, stop and destroy, every counted thread must have ended within three
        // seconds; the names and the count are printed if one has not.
        assertTrue(own.toString(), host.waitFor(3, () -> own.stream().noneMatch(Thread::isAlive)));
    }
}
