// Stand-in for the OpenVPN engine's profile store (the engine is a host program, not rebuilt): it
// keeps profiles by UUID, saves each one to a file and their list to the preferences.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {

    private static final String PREFS = "VPNList", LIST = "vpnlist", CONNECTED = "connectedProfile";
    private static ProfileManager instance;
    private final Context context;
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    private ProfileManager(Context context) {
        this.context = context;
        for (String uuid : prefs(context).getStringSet(LIST, new HashSet<>())) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(context, uuid)))) {
                profiles.put(uuid, (VpnProfile) in.readObject());
            } catch (IOException | ClassNotFoundException ignored) {
            }
        }
    }

    public static synchronized ProfileManager getInstance(Context context) {
        // Rebuilt whenever the application context changes, as under Robolectric, where each test
        // gets a new application. The engine keeps its first instance for the life of the process.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ProfileManager(context.getApplicationContext());
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static File file(Context context, String uuid) {
        return new File(context.getFilesDir(), uuid + ".vp");
    }

    public Collection<VpnProfile> getProfiles() {
        return new ArrayList<>(profiles.values());
    }

    public VpnProfile get(Context context, String uuid) {
        return profiles.get(uuid);
    }

    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.mName.equals(name)) return profile;
        }
        return null;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    public void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUIDString());
        file(context, profile.getUUIDString()).delete();
        saveProfileList(context);
    }

    public void saveProfile(Context context, VpnProfile profile) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(context, profile.getUUIDString())))) {
            out.writeObject(profile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void saveProfileList(Context context) {
        prefs(context).edit().putStringSet(LIST, new HashSet<>(profiles.keySet())).apply();
    }

    public static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        prefs(context).edit().putString(CONNECTED, profile.getUUIDString()).apply();
    }

    public void setConntectedVpnProfileDisconnected(Context context) {
        prefs(context).edit().remove(CONNECTED).apply();
    }
}
