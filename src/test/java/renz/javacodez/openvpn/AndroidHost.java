/*
 * Plays the Android system around the app in Robolectric tests. The host keeps one created
 * instance per service class and registers the binders of InjectorService and OpenVPNService, so
 * binding from the app reaches those same instances. pump turns every queued startService intent
 * into a direct onStartCommand call on the matching instance. A test builds a host, starts Main
 * through it, uses pump or waitFor to let queued work and started services run, and calls shutdown
 * afterwards so nothing stays running into the next test.
 */
package renz.javacodez.openvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;



import de.blinkt.openvpn.core.OpenVPNService;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import renz.javacodez.openvpn.openvpncore.InjectorService;
import renz.javacodez.openvpn.sshcore.SSHTunnelCore;

/**
 * Does Android's part for Main under Robolectric: it builds the services that the app starts,
 * hands MainBase their binders, and delivers the intents of startService to them.
 */
public class AndroidHost {

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so every lookup of a service class in one host returns the same created
     * instance.
     */
    private final Map<String, Service> services = new HashMap<>();

    public AndroidHost() {
        ShadowVpnService.setPrepareResult(null); // the user has allowed the VPN
        // Registering the binders here, before Main starts, means Main's bindService calls get
        // these instances instead of nothing; the OpenVPN intent must carry the START_SERVICE
        // action to match the one the app binds with.
        bind(new Intent(app, InjectorService.class), service(InjectorService.class).onBind(null));
        bind(new Intent(app, OpenVPNService.class).setAction("de.blinkt.openvpn.START_SERVICE"),
                service(OpenVPNService.class).onBind(null));
    }

    /**
     * Ties the intent to a component named after the intent's own target class, so getComponent
     * must not be null here.
     */
    private void bind(Intent intent, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, intent.getComponent().getClassName()), binder);
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        // buildService(...).create() runs onCreate once, on first use; the cast holds because each
        // key is the name of the class of the instance stored under it.
        return (T) services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create().get());
    }

    public ActivityController<Main> startMain() {
        // setup runs the activity through create, start and resume; pumping afterwards lets the
        // services that Main started during those steps get their intents.
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        pump();
        return main;
    }

    /** Runs what is queued on the main thread and hands each started service its intent. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService takes each intent off Robolectric's queue, so the loop also
        // catches services started by the onStartCommand calls inside it.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Every intent gets flags 0 and startId 1, whether or not the service was started
                // before.
                service(type).onStartCommand(intent, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idles again so work that the service posted to the main thread runs before the next
            // intent is delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps until the condition holds, for at most the given seconds. */
    public boolean waitFor(int seconds, BooleanSupplier condition) {
        // Multiplying by a long keeps a large seconds value from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /** Stops what a test left running, as Android would when the app goes away. */
    public void shutdown() {
        service(InjectorService.class).stopInjector();
        service(OpenVPNService.class).stopVPN();
        // Only a test that created the tunnel service gets it disconnected, since calling
        // service() here would otherwise create one just to stop it.
        if (services.containsKey(SSHTunnelCore.class.getName())) {
            service(SSHTunnelCore.class).onDisconnect();
            // the next test's tunnel needs the SOCKS port free again
            waitFor(5, () -> {
                // A successful connect means something still listens on 1080, so the wait goes on;
                // a refused connect ends it.
                try (Socket socks = new Socket("127.0.0.1", 1080)) {
                    return false;
                } catch (IOException closed) {
                    return true;
                }
            });
        }
        pump();
    }
}
