package renz.javacodez.openvpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.iephdevs.ovpnsslssh.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void startShowsCategoriesServersNetworksAndStatus() {
        Main main = host.startMain().get();
        Spinner category = main.findViewById(R.id.category_spin);
        Spinner servers = main.findViewById(R.id.server_list);
        Spinner networks = main.findViewById(R.id.network_list);
        assertEquals(3, category.getCount());
        assertEquals("PREMIUM", category.getItemAtPosition(0));
        assertEquals(2, servers.getCount());
        assertEquals(2, networks.getCount());
        assertEquals("Direct", networks.getItemAtPosition(0));
        assertEquals("", ((TextView) main.findViewById(R.id.status)).getText().toString());
    }
}
