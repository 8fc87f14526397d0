/*
 * Opens the log screens through Main's options menu and checks which screen each tunnel type leads
 * to, and that the SSH log shows lines logged both before and after it opened. The exception
 * screen is built with an "error" extra and its text is read out of its view tree.
 */
package renz.javacodez.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.iephdevs.ovpnsslssh.R;

import de.blinkt.openvpn.activities.LogWindow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import renz.javacodez.openvpn.sshcore.SSHTunnelCore;
import renz.javacodez.openvpn.view.LogView;

/** The log screens that the options menu opens, and the exception screen. */
@RunWith(RobolectricTestRunner.class)
public class LogScreensTest {

    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void logItemOpensTheSshLogWithEarlierAndNewLines() {
        Main main = host.startMain().get();
        SSHTunnelCore tunnel = host.service(SSHTunnelCore.class);
        // Logged before the screen exists and wrapped in HTML bold tags; the screen is expected to
        // show the text without tags and with a newline.
        tunnel.log("<b>before</b> the screen");
        // With the SSH proxy type chosen, the log menu item must open LogActivity; with OpenVPN
        // chosen it must open LogWindow.
        main.findViewById(R.id.type_ssh_proxy).performClick();
        shadowOf(main).clickMenuItem(R.id.menu_log);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), intent.getComponent().getClassName());

        // Builds the screen from the exact intent that Main started, so any extras Main put in it
        // reach the activity.
        LogActivity log = Robolectric.buildActivity(LogActivity.class, intent).setup().get();
        tunnel.log("after the screen opened");
        // Pumping lets a line logged after the screen opened reach its view.
        host.pump();
        // The text is read from the LogView's first child, which must be a TextView holding all
        // lines.
        String text = ((TextView) ((LogView) log.findViewById(R.id.logView)).getChildAt(0)).getText().toString();
        assertTrue(text, text.contains("before the screen\n"));
        assertTrue(text, text.contains("after the screen opened\n"));

        main.findViewById(R.id.type_openvpn).performClick();
        shadowOf(main).clickMenuItem(R.id.menu_log);
        assertEquals(LogWindow.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exceptionScreenShowsItsErrorExtra() {
        ExceptionActivity screen = Robolectric.buildActivity(ExceptionActivity.class,
                new Intent(host.app, ExceptionActivity.class).putExtra("error", "java.lang.IllegalStateException: boom"))
                .setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        // The error text is expected three levels down: content's first child, that child's first
        // child, and its first TextView.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals("java.lang.IllegalStateException: boom", ((TextView) scroll.getChildAt(0)).getText().toString());
    }
}
