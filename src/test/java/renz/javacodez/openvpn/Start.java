/*
 * Boots Main through AndroidHost, reads the status text, the three spinners and the checked tunnel
 * type from its views, then draws the whole window into a bitmap and saves it as a PNG before
 * shutting the host down. Nothing is asserted, so it fails only when a view is missing or a step
 * throws.
 */
package renz.javacodez.openvpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.iephdevs.ovpnsslssh.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, as the launcher would, prints what Main shows and writes a
 * picture of the screen to target/main-screen.png. Not part of the test run:
 * mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Lists every entry on one line and puts the selected one in brackets. JSON entries show their
     * Name field, or nothing when it is absent; other entries show their toString. So entries a, b
     * and c with b selected give " a [b] c".
     */
    private static String items(Spinner spinner) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < spinner.getCount(); i++) {
            Object item = spinner.getItemAtPosition(i);
            items.append(i == spinner.getSelectedItemPosition() ? " [" : " ")
                    .append(item instanceof org.json.JSONObject ? ((org.json.JSONObject) item).optString("Name") : item)
                    .append(i == spinner.getSelectedItemPosition() ? "]" : "");
        }
        return items.toString();
    }

    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        Main main = host.startMain().get();
        RadioGroup type = main.findViewById(R.id.connection_type);
        System.out.println("Status:     " + ((TextView) main.findViewById(R.id.status)).getText());
        System.out.println("Categories:" + items(main.findViewById(R.id.category_spin)));
        System.out.println("Servers:   " + items(main.findViewById(R.id.server_list)));
        System.out.println("Networks:  " + items(main.findViewById(R.id.network_list)));
        // Needs one button to be checked: with none checked, the id is -1 and the lookup finds no
        // view.
        System.out.println("Tunnel:     " + ((TextView) main.findViewById(type.getCheckedRadioButtonId())).getText());

        View screen = main.getWindow().getDecorView();
        // The bitmap is sized from the laid-out decor view, and the NATIVE graphics mode is what
        // makes draw put real pixels into it.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture:    target/main-screen.png");
        host.shutdown();
    }
}
