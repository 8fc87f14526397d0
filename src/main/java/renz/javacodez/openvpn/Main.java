/*
 * Drives the main screen of a tunnelling client that can run OpenVPN or an injector-based SSH/SSL
 * tunnel, chosen through a radio group whose child index is saved in ConfigUtil. Server entries
 * come from a JSON array in MainBase and are filtered by category, with each one turned into a
 * stored VpnProfile named "<Name>-<Category>". Networks come from a default array or an SSL array,
 * depending on the connection type. Connecting runs prepareToStart, then startVPN, then
 * startInjector, which starts InjectorService. VpnStatus callbacks, SSHTunnelCore callbacks and a
 * per-second timer update the status text, the byte counters and the graph, and enabledWidgets
 * switches the inputs between idle and busy. Status values are saved to preferences so that
 * renderLastEvent can replay the last state when the activity is created again.
 */
package renz.javacodez.openvpn;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.iephdevs.ovpnsslssh.R;
import com.sdsmdg.tastytoast.TastyToast;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.activities.LogWindow;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.File;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import renz.javacodez.openvpn.adapter.AdapterHelper;
import renz.javacodez.openvpn.helper.GeneratorHelper;
import renz.javacodez.openvpn.json.JsonManager;
import renz.javacodez.openvpn.openvpncore.InjectorService;
import renz.javacodez.openvpn.sshcore.SSHTunnelCore;
import renz.javacodez.openvpn.util.ConfigUtil;
import renz.javacodez.openvpn.util.Util;
import renz.javacodez.openvpn.util.ViewAnimation;
import renz.javacodez.openvpn.view.DataTransferGraph;
import renz.javacodez.openvpn.view.GraphHelper;
import renz.javacodez.openvpn.view.MaterialEditText;

/**
 * Activity that acts as the listener for its own widgets, the VPN state and byte counters, the
 * update and duration fetchers, and the generator dialog, so most callbacks land back in this
 * class.
 */
public class Main extends MainBase implements ActivityCompat.OnRequestPermissionsResultCallback
        , RadioGroup.OnCheckedChangeListener, SSHTunnelCore.VPNListener, JsonManager.ServerUpdate.OnUpdateListener
        , View.OnClickListener, AdapterView.OnItemSelectedListener, VpnStatus.StateListener, VpnStatus.ByteCountListener
        , GeneratorHelper.CancelListener, BottomNavigationView.OnNavigationItemSelectedListener, JsonManager.ServerDuration.DurationListener {

    private View lyt_expand_input, bannerView, graphView;
    private Button bt_hide_input, bt_save_input, connect, disconnect;
    private ImageButton bt_toggle_input;
    private NestedScrollView nested_scroll_view;
    private ToggleButton use_payload;
    private Spinner category_spin,server_spin, network_spin;
    private TextView status, upBytes, dlBytes, elapsedTime,prem,vip,priv;
    private ProgressBar pb;
    /**
     * Preference keys: SELECTED_SERVER and USE_PAYLOAD are prefixes joined to a category label or
     * a server name, so for example the VIP position is stored under "SELECTED_SERVERVIP".
     */
    private String USERNAME = "VPN_USERNAME", PASSWORD = "VPN_PASSWORD", SELECTED_SERVER = "SELECTED_SERVER"
            ,SELECTED_NETWORK = "SELECTED_NETWORK", USE_PAYLOAD = "USE_PAYLOAD";
    private EditText username, custom_payload_input;
    /**
     * The editor below is one shared editor taken from these preferences; every write goes through
     * it and is applied right away.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private MaterialEditText password;
    private BottomNavigationView bottomNavi;
    /**
     * Handler built on the thread that creates the activity, so runnables posted from the liveData
     * thread run on the UI thread.
     */
    private Handler vHandler = new Handler();
    private AdRequest adRequest;
    private AdView mAdView;
    private AdapterHelper.ServerAdapter serverAdapter;
    private AdapterHelper.NetworkAdapter networkAdapter;
    /**
     * Backing lists of the server and network spinners; they are cleared and refilled in place,
     * and the adapters are notified, rather than replaced.
     */
    private List<JSONObject> listServer;
    private List<String> listNetwork;
    private RadioGroup connect_type;
    /**
     * Per-second stats timer, recreated in each onResume and cancelled in onDestroy.
     */
    private Timer timer;
    private GeneratorHelper gh;
    private RewardedAd rewardedAd;
    /**
     * Background loop started by liveData; setting its name to "stopped" is the signal that ends
     * the loop.
     */
    private Thread dataUpdate;
    private LineChart mChart;
    private GraphHelper graph;
    /**
     * Formats a number with at most two decimals, so 1.2345 becomes "1.23" and 2.0 becomes "2".
     */
    DecimalFormat df = new DecimalFormat("#.##");
    public String adsid = new String(new byte[]{99, 97, 45, 97, 112, 112, 45, 112, 117, 98, 45, 52, 52, 54, 48, 54, 56,
            54, 56, 54, 57, 48, 50, 57, 48, 56, 55, 126, 55, 54, 57, 56, 48, 52, 48, 55, 48, 52});
    /**
     * Ad unit id given to the LARGE_BANNER AdView that onCreate builds in code.
     */
    public String bannerid = new String(new byte[]{99, 97, 45, 97, 112, 112, 45, 112, 117, 98, 45, 52, 52, 54, 48, 54,
            56, 54, 56, 54, 57, 48, 50, 57, 48, 56, 55, 47, 55, 53, 55, 54, 54, 54, 55, 52, 57, 48});

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences and the editor must exist before anything below reads saved selections or
        // status.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        // Registers for SSH/SSL tunnel state callbacks, which arrive through updateState(int).
        SSHTunnelCore.setVPNListener(this);
        // Registers for OpenVPN state changes; onResume adds the same listener again, and
        // onDestroy removes it.
        VpnStatus.addStateListener(this);

        category_spin = (Spinner) findViewById(R.id.category_spin);

        server_spin = (Spinner) findViewById(R.id.server_list);

        network_spin = (Spinner) findViewById(R.id.network_list);

        status = (TextView) findViewById(R.id.status);

        username = (EditText) findViewById(R.id.vpn_username);

        password = (MaterialEditText) findViewById(R.id.vpn_password);

        connect = (Button) findViewById(R.id.connect_vpn);

        disconnect = (Button) findViewById(R.id.disconnect_vpn);

        use_payload = findViewById(R.id.custom_payload);

        connect_type = (RadioGroup) findViewById(R.id.connection_type);

        bottomNavi = (BottomNavigationView) findViewById(R.id.bottom_navi);

        graphView = findViewById(R.id.graphView);

        bannerView = findViewById(R.id.bannerView);

        upBytes = (TextView) findViewById(R.id.upload);

        dlBytes = (TextView) findViewById(R.id.download);

        elapsedTime = (TextView) findViewById(R.id.duration);



        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        mAdView = findViewById(R.id.adViews);
        AdView adView = new AdView(this);

        adView.setAdSize(AdSize.LARGE_BANNER);
        adView.setAdUnitId(bannerid);

        adRequest =
                new AdRequest.Builder().build();

        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);

        // Must run before the first enabledWidgets call, because that method disables
        // bt_toggle_input, which is looked up here.
        initComponent();

        String[] category = {"PREMIUM", "VIP", "PRIVATE"};
        ArrayAdapter<String> category_adapter = new ArrayAdapter<String>(this, R.layout.category_item, category);
        category_spin.setAdapter(category_adapter);

        // The adapters wrap these exact list instances, so later code must change the lists and
        // not reassign them.
        listServer = new ArrayList<>();
        serverAdapter = new AdapterHelper.ServerAdapter(this, listServer);
        server_spin.setAdapter(serverAdapter);

        listNetwork = new ArrayList<>();
        networkAdapter = new AdapterHelper.NetworkAdapter(this, listNetwork);
        network_spin.setAdapter(networkAdapter);

        // The saved connection type decides which network list fills the spinner; index 2 uses the
        // SSL networks and any other index uses the default networks.
        int type_connection = ConfigUtil.getInstance(this).getConnectionType();

        if (type_connection == 2) {
            loadSSLNetworks();
        } else {
            loadDefaultNetwork();
        }
        Util.disableShiftMode(bottomNavi);

        connect.setOnClickListener(this);
        disconnect.setOnClickListener(this);
        connect_type.setOnCheckedChangeListener(this);
        use_payload.setOnClickListener(this);
        category_spin.setOnItemSelectedListener(this);
        server_spin.setOnItemSelectedListener(this);
        network_spin.setOnItemSelectedListener(this);
        bottomNavi.setOnNavigationItemSelectedListener(this);

        // Restores the saved credentials; the password field is restored the same way, so both
        // stay in preferences between runs.
        username.setText(prefs.getString(USERNAME, ""));
        password.setText(prefs.getString(PASSWORD, ""));
        // Setting the category causes onItemSelected to fire after layout, which loads that
        // category's servers and restores the last server position for it.
        category_spin.setSelection(prefs.getInt("Category", 0));
        network_spin.setSelection(prefs.getInt(SELECTED_NETWORK, 0));

        // Checks the radio button at the saved type index; this fires onCheckedChanged, which
        // reloads the network list for that type and saves the index again.
        RadioButton radioButton = (RadioButton) connect_type
                .getChildAt(ConfigUtil.getInstance(this).getConnectionType());

        radioButton.setChecked(true);

        mChart = findViewById(R.id.chart1);

        graph = GraphHelper.getHelper()
                .with(this)
                .color(getColor(R.color.graph_color))
                .chart(mChart);


        // Starts the thread that switches the graph on or off every second.
        liveData();
        // Replays the last saved status, so the widgets come back in the right enabled state after
        // the activity is recreated.
        renderLastEvent();
    }


    /**
     * Creates a rewarded ad and starts loading it in the background; the load callbacks do
     * nothing, so the caller only gets the ad object.
     */
    public RewardedAd createAndLoadRewardedAd(){
        RewardedAd rad = new RewardedAd(this,"ca-app-pub-0000000000000000/0000000000");

        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {

            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {

            }
        };

        rad.loadAd(new AdRequest.Builder().build(), adLoadCallback);
        return rad;

    }
    /**
     * Replaces the rewarded ad with a newly loading one once the previous ad has been closed.
     */
    public void onRewardedAdClosed(){
        rewardedAd = createAndLoadRewardedAd();
    }


    /**
     * Wires the collapsible credentials section, which starts hidden and is opened or closed by
     * the arrow button, the hide button or the save button.
     */
    private void initComponent() {
        nested_scroll_view = (NestedScrollView) findViewById(R.id.nested_scroll_view);

        bt_toggle_input = (ImageButton) findViewById(R.id.bt_toggle_input);
        bt_hide_input = (Button) findViewById(R.id.bt_hide_input);
        bt_save_input = (Button) findViewById(R.id.bt_save_input);
        lyt_expand_input =  findViewById(R.id.lyt_expand_input);
        // The section starts GONE, which matches the arrow's rotation of 0 so that the first
        // toggle expands it.
        lyt_expand_input.setVisibility(View.GONE);

        bt_toggle_input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSectionInput(bt_toggle_input);
            }
        });

        bt_hide_input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSectionInput(bt_toggle_input);
            }
        });

        bt_save_input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String userInput =  username.getText().toString();
                String userPass =  password.getText().toString();
                // Both values are written to preferences right away, which is where onCreate reads
                // them back on the next launch.
                editor.putString(USERNAME,userInput).apply();
                editor.putString(PASSWORD,userPass).apply();
                toggleSectionInput(bt_toggle_input);
            }
        });
    }

    /**
     * Uses the arrow's new state to expand or collapse the input section; after the expand
     * animation finishes it scrolls the section into view.
     */
    private void toggleSectionInput(View view) {
        boolean show = toggleArrow(view);
        if (show) {
            ViewAnimation.expand(lyt_expand_input, new ViewAnimation.AnimListener() {
                @Override
                public void onFinish() {
                    ViewAnimation.nestedScrollTo(nested_scroll_view, lyt_expand_input);
                }
            });
        } else {
            ViewAnimation.collapse(lyt_expand_input);
        }
    }

    /**
     * Reads the rotation before the animation starts: 0 turns the arrow to 180 and returns true
     * (open), and any other angle turns it back to 0 and returns false (closed).
     */
    public boolean toggleArrow(View view) {
        if (view.getRotation() == 0) {
            view.animate().setDuration(200).rotation(180);
            return true;
        } else {
            view.animate().setDuration(200).rotation(0);
            return false;
        }
    }

    /**
     * Loops about once a second, posting to the UI handler a check of InjectorService.isRunning
     * that starts or stops the graph; the loop ends when onDestroy renames the thread "stopped".
     */
    public void liveData (){
        dataUpdate = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!dataUpdate.getName().equals("stopped")) {
                    vHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The graph has to be touched on the UI thread, so the check runs
                            // inside the posted runnable and not on this background thread.
                            if (InjectorService.isRunning) {
                                graph.start();
                            }else{
                                graph.stop();
                            }
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // The name is set before start so the loop condition holds on its first check.
        dataUpdate.setName("started");
        dataUpdate.start();
    }


    /**
     * Handles a change of connection type: it refills the network spinner from the array that
     * matches the type and saves the chosen index for the next launch.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int id = group.getId();
        switch (id) {
            case R.id.connection_type:
                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                // The child index, not the view id, is the stored type value, so the order of the
                // radio buttons in the layout defines the meaning: 0 is read as OpenVPN elsewhere,
                // and 2 selects the SSL network list.
                int typeId = group.indexOfChild(radioButton);

                if (typeId == 2){
                    if (listNetwork.size() > 0) {
                        listNetwork.clear();
                        networkAdapter.notifyDataSetChanged();
                    }
                    loadSSLNetworks();
                }else{
                    if (listNetwork.size() > 0) {
                        listNetwork.clear();
                        networkAdapter.notifyDataSetChanged();
                    }
                    loadDefaultNetwork();
                }
                // Saved after the list is reloaded; startVPN, show_stats and renderLastEvent read
                // this value later.
                ConfigUtil.getInstance(this).setConnectionType(typeId);
                break;
        }
    }

    /**
     * Bottom navigation handler; returning true for every item marks the tapped item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_about:
                about();
                break;
            case R.id.menu_contact_us:
                // The contact link comes from a string resource and opens through viewWeb, which
                // refuses an empty link.
                String contact = getString(R.string.link_facebook);
                viewWeb(contact);
                break;
            case R.id.menu_exit:
                finish();
                break;
                 case R.id.menu_update:
                checkUpdates();
                break;
        }
        return true;
    }

    /**
     * Builds a dialog that shows the remaining time for each category, filled by onShowDuration or
     * reset by onError; the TextViews and progress bar are saved in fields because those callbacks
     * arrive later.
     */
    private void showDurationDialog() {
        View durationLayout = getLayoutInflater().inflate(R.layout.duration_dialog, null);
        prem = (TextView) durationLayout.findViewById(R.id.premium_duration);
        vip = (TextView) durationLayout.findViewById(R.id.vip_duration);
        priv = (TextView) durationLayout.findViewById(R.id.private_duration);

        pb = (ProgressBar) durationLayout.findViewById(R.id.duration_progress);
        Button refresh = (Button) durationLayout.findViewById(R.id.refresh_duration);
        Button hide = (Button) durationLayout.findViewById(R.id.hide_duration);
        // Placeholder text stays until the fetch answers, and onError puts it back if the fetch
        // fails.
        prem.setText("--/--");
        vip.setText("--/--");
        priv.setText("--/--");
        pb.setVisibility(View.VISIBLE);
        JsonManager.ServerDuration sd = new JsonManager.ServerDuration();
        sd.setListener(this);
        // The fetch uses the credentials as typed right now, not the saved ones.
        sd.setUserPass(username.getText().toString(),password.getText().toString());
        // If start throws, the progress bar stays visible, and the dialog can still be refreshed
        // or hidden.
        try {
            sd.start();
        }catch (Exception e) {
            // do nothing
        }

        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .create();
        alertDialog.setView(durationLayout);

        // Refresh starts the same ServerDuration object again; the exception is swallowed so that
        // a fetcher already running does not close the dialog.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    sd.start();
                }catch(Exception e){
                    // do nothing
                }
                pb.setVisibility(View.VISIBLE);
                showToast("Please wait refreshing");
            }
        });

        hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Needs showDurationDialog to have run first, because it writes into the views that method
     * stored.
     */
    @Override
    public void onShowDuration(JsonManager.ServerDuration.Duration duration) {
        pb.setVisibility(View.GONE);
        prem.setText(duration.premium);
        vip.setText(duration.vip);
        priv.setText(duration.priv);
    }

    /**
     * Resets the three duration fields to placeholders and shows the error text as a toast.
     */
    @Override
    public void onError(String error) {
        pb.setVisibility(View.GONE);
        prem.setText("--/--");
        vip.setText("--/--");
        priv.setText("--/--");
        showToast(error);
    }

    /**
     * Opens the OpenVPN log window when the OpenVPN radio button is checked, and the app's own log
     * screen for any other type.
     */
    private void showLog(){
        int type_connection = connect_type.getCheckedRadioButtonId();
        Intent intent = new Intent();

        if (type_connection == R.id.type_openvpn) {
            intent.setClass(this, LogWindow.class);
        }else{
            try {
                intent.setClass(this, LogActivity.class);
            }catch(Exception e){
                Toast.makeText(this,""+e,Toast.LENGTH_LONG).show();
            }
        }

        startActivity(intent);
    }

    /**
     * Asks whether to update the server list online, through ServerUpdate at the built-in URL, or
     * offline from a file the user picks.
     */
    public void checkUpdates(){
        String url = new String(new byte[]{104, 116, 116, 112, 58, 47, 47, 114, 97, 119, 115, 101, 114, 118, 101, 114, 115, 46, 105, 101, 112, 104, 118, 112, 110, 46, 99, 111, 109, 46, 112, 104, 47, 111, 118, 112, 110, 115, 115, 108, 115, 115, 104, 46, 106, 115, 111, 110});

        // The result comes back through onShowUpdate or onNoUpdateAvailable, because this activity
        // is the update listener.
        JsonManager.ServerUpdate su = new JsonManager.ServerUpdate(this);
        su.setURL(url);
        su.setUpdateListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_update_dialog);
        builder.setTitle("UPDATE");

        CharSequence[] updates = {"ONLINE", "OFFLINE"};

        // Item 0 is preselected but starts nothing until it is tapped; tapping either item acts on
        // it and then closes the dialog.
        builder.setSingleChoiceItems(updates, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        su.start();
                        break;
                    case 1:
                        startOfflineUpdate();
                        break;
                }
                dialog.dismiss();
            }
        }).setNegativeButton("Cancel", null);

        builder.show();
    }

    /**
     * Offline update needs read access to storage; if the permission is missing it is requested
     * with code 1, and the picker opens from onRequestPermissionsResult instead.
     */
    private void startOfflineUpdate(){
        int readPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (readPerm != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},1);
        }else{
            showFilePicker();
        }
    }

    /**
     * Single-file picker rooted at external storage; each selected path ending in ".js" goes to
     * startImport, and any other file only produces a toast.
     */
    private void showFilePicker (){
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = Environment.getExternalStorageDirectory();
        FilePickerDialog dialog = new FilePickerDialog(Main.this, properties);
        dialog.setTitle("Select JsonFile");
        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] strings) {
                for (String path : strings) {
                    if(path.endsWith(".js")) {
                        Main.this.startImport(Main.this, path);
                    }else{
                        showToast("The file extension must end with .js");
                    }
                }
            }
        });
        dialog.setPositiveBtnName("Select");
        dialog.setNegativeBtnName("Cancel");
        dialog.show();
    }

    /**
     * Request code 1 is the storage request from startOfflineUpdate; each granted result opens the
     * picker, and each denied one shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == 1 && grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    showFilePicker();
                } else {
                    showToast("You need to Grant the permission to use Offline update");
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Confirming removes every stored profile, rebuilds the PREMIUM servers (category position 0)
     * and the default networks, so the profiles match the new list.
     */
    @Override
    public void onShowUpdate(final String version) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Update Available");
        builder.setMessage("New Server Update Available Version: " + version + " do you want to update this?");
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Errors while removing profiles are ignored, so the reload below still runs.
                if (getPM().getProfiles().size()  > 0) {
                    try{
                        for (VpnProfile vpn:getPM().getProfiles()) {
                            getPM().removeProfile(Main.this, vpn);
                        }
                    }catch(Exception e){
                        // do nothing
                    }
                }
                loadServers(0);
                loadDefaultNetwork();
                showToast("Update Success!");
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancelling deletes Servers.js from the app's files directory; a missing file
                // makes delete simply return false.
                File serverfile = new File(getFilesDir(), "Servers.js");
                serverfile.delete();
            }
        });
        builder.show();
    }

    @Override
    public void onNoUpdateAvailable(String version) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("No Update");
        builder.setMessage("Sorry there's no Update Available. Your current Server Version is " + version);
        builder.setPositiveButton("Ok", null);
        builder.show();
    }

    /**
     * Refills the network spinner with the "Name" of each entry in the default networks array; any
     * JSON or lookup error ends the loop early and shows its message as a toast.
     */
    public void loadDefaultNetwork() {
        try {
            if (listNetwork.size() > 0) {
                listNetwork.clear();
                networkAdapter.notifyDataSetChanged();
            }
            // Entries are added in array order, so a spinner position is also an index into this
            // array, which startInjector relies on.
            JSONArray networksArray = getNetworksArray();
            for (int n = 0 ; n < networksArray.length(); n++){
                JSONObject networkObject = networksArray.getJSONObject(n);
                String name = networkObject.getString("Name");
                listNetwork.add(name);
                networkAdapter.notifyDataSetChanged();
            }
        }catch (Exception e){
            showToast(e.getMessage());
        }
    }

    /**
     * Adds the "Name" of each SSL network; unlike loadDefaultNetwork it does not clear the list,
     * so callers clear it first, as onCheckedChanged does.
     */
    private void loadSSLNetworks() {
        try {
            JSONArray sslNetworksArray = getSSLNetworksArray();
            for (int n =0; n < sslNetworksArray.length(); n++) {
                JSONObject sslNetworkObject = sslNetworksArray.getJSONObject(n);
                String name = sslNetworkObject.getString("Name");
                listNetwork.add(name);
                networkAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    /**
     * Connect starts the VPN consent check, disconnect stops the tunnel, and checking the payload
     * toggle opens the custom payload dialog.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.connect_vpn:
                prepareToStart();
                break;
            case R.id.disconnect_vpn:
                stopVPN();
                break;
            case R.id.custom_payload:
                // Only checking opens the dialog; unchecking just leaves the toggle off, and the
                // new state is saved on the next connect.
                if (use_payload.isChecked()) {
                    showCustomPayload();
                }
                break;
        }
    }

    /**
     * Saves each spinner choice; the server position is stored per category, so each category
     * remembers its own server.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        int aid = adapterView.getId();
        switch (aid) {
            case R.id.category_spin:
                // Servers are rebuilt before the saved position is restored, so setSelection acts
                // on the new list.
                loadServers(position);
                // getSelectedItem of the category spinner is its label, for example "VIP", which
                // is appended to the server key.
                String select_server = (String) adapterView.getSelectedItem();
                int server_last_position = prefs.getInt(SELECTED_SERVER + select_server, 0);
                server_spin.setSelection(server_last_position);
                editor.putInt("Category", position).apply();
                break;
            case R.id.server_list:
                String select_category = (String) category_spin.getSelectedItem();
                editor.putInt(SELECTED_SERVER + select_category, position).apply();
                try {
                    // Restores the payload toggle from the value saved for this server name at its
                    // last connect; it defaults to off.
                    JSONObject serverObject = (JSONObject) adapterView.getSelectedItem();
                    String name = serverObject.getString("Name");
                    use_payload.setChecked(prefs.getBoolean(USE_PAYLOAD + name,false));
                }catch(Exception e){
                 // do nothing
                }
                break;
            case R.id.network_list:
                editor.putInt(SELECTED_NETWORK, position).apply();
                break;
        }
    }

    /**
     * Rebuilds the server spinner for one category: position 0 keeps PREMIUM entries, 1 keeps VIP,
     * 2 keeps PRIVATE, and any other position keeps none.
     */
    public void loadServers(int position) {
        try {

            if (listServer.size() > 0) {
                listServer.clear();
                serverAdapter.notifyDataSetChanged();
            }

            ArrayList<JSONObject> arraylist = new ArrayList<>();

             JSONArray serversArray = getServersArray();
            if (arraylist.size() > 0) {
                arraylist.clear();
            }
            for (int s = 0; s < serversArray.length(); s++) {
                JSONObject serverObject = serversArray.getJSONObject(s);
                // getString throws when "Category" is missing, so such an entry ends the whole
                // load through the catch below.
                String category = serverObject.getString("Category");

                if (serverObject.has("Category")) {
                    if (position == 0) {
                        if (category.equals("PREMIUM")){
                            arraylist.add(serverObject);
                        }
                    } else if (position == 1) {
                        if (category.equals("VIP")){
                            arraylist.add(serverObject);
                        }
                    } else if (position == 2) {
                        if (category.equals("PRIVATE")){
                            arraylist.add(serverObject);
                        }
                    }
                }
            }
            // Each kept server gets a profile parsed from the bundled config and renamed
            // "<Name>-<Category>", for example "SG1-PREMIUM"; its first connection is pointed at
            // the server's IP and Port.
            for (JSONObject obj : arraylist) {
                String name = obj.getString("Name");
                String server_category = obj.getString("Category");
                ConfigParser cp = new ConfigParser();
                // The raw config is parsed fresh for every server, so each profile starts from the
                // same template.
                InputStreamReader configReader = new InputStreamReader(getResources().openRawResource(R.raw.config));
                cp.parseConfig(configReader);
                configReader.close();
                VpnProfile profile = cp.convertProfile();
                profile.mName = name + "-" + server_category;
                profile.mConnections[0].mServerName = obj.getString("IP");
                profile.mConnections[0].mServerPort = obj.getString("Port");
                profile.mUseLzo = true;
                // The profile is saved every time, but it is added to the manager's list only when
                // no profile with that name exists yet, which avoids duplicates on reload.
                getPM().saveProfile(this, profile);
                if (getPM().getProfileByName(name + "-" + server_category) == null) {
                    getPM().addProfile(profile);
                }
                getPM().saveProfileList(this);
                // The JSON object is added only after its profile is stored, so every spinner
                // entry has a profile that startVPN can look up by name.
                listServer.add(obj);
                serverAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            showToast("Loading Servers Error: " + e.getMessage());
        }
    }

    /**
     * Request 1 is the VPN consent screen; only RESULT_OK goes on to startVPN, and a refusal does
     * nothing.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request == 1) {
            if (result == RESULT_OK) {
                startVPN();
            }
        }
        super.onActivityResult(request, result, data);
    }

    /**
     * VpnService.prepare returns null once the user has already agreed, in which case the result
     * handler is called directly with RESULT_OK.
     */
    private void prepareToStart() {
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            startActivityForResult(intent, 1);
        } else {
            // Already prepared
            onActivityResult(1, RESULT_OK, null);
        }
    }

    /**
     * Marks the connected profile as disconnected, stops the tunnel for the checked type, stops
     * the stats and graph, and unlocks the inputs.
     */
    private void stopVPN() {
        getPM().setConntectedVpnProfileDisconnected(this);
        int type = connect_type.getCheckedRadioButtonId();
        stopVPN(type);
        StatisticGraphData.getStatisticData().getDataTransferStats().stop();
        graph.stop();
        enabledWidgets(true);
    }

    /**
     * Fills the selected server's stored profile with the typed credentials and a generated custom
     * config, saves the port settings to ConfigUtil, then hands the profile to startInjector.
     */
    private void startVPN() {
        try {
            ConfigUtil cu = ConfigUtil.getInstance(this);
            JSONObject serverObject = (JSONObject) server_spin.getSelectedItem();
            if (serverObject != null) {
                String name = serverObject.getString("Name");
                String category = serverObject.getString("Category");
                // The name must match the one loadServers built; if it is not found, the next line
                // throws, and the catch shows the message.
                VpnProfile vpnProfile = getPM().getProfileByName(name + "-" + category);
                vpnProfile.mUsername = username.getText().toString();
                vpnProfile.mPassword = password.getText().toString();
                vpnProfile.mUseDefaultRoute = true;

                String remote = "remote " + cu.getProxy() + " 1194";
                String duration = "connect-retry 1";
                String max = "connect-retry-max 3";
                String proxyport = "http-proxy " + cu.getProxy() + " " + cu.getPort();

                vpnProfile.mConnections[0].mUseCustomConfig = true;
                // Each line ends in "\n", so the block ends with a newline.
                vpnProfile.mConnections[0].mCustomConfiguration = String.format("%s\n%s\n%s\n%s\n", remote, duration, max,proxyport);
                getPM().saveProfile(this, vpnProfile);
                cu.setServerName(name + "-" + category);
                cu.setSshPort(serverObject.getString("SSHPort"));
                cu.setSslPort(serverObject.getString("SSLPort"));
                cu.setIsCustomPayload(use_payload.isChecked());
                // Saves the payload toggle under this server's name, which is what onItemSelected
                // restores later.
                editor.putBoolean(USE_PAYLOAD + name,use_payload.isChecked()).apply();
                startInjector(vpnProfile);
                // Inputs are locked as soon as the injector is asked to start, before any state
                // callback arrives.
                enabledWidgets(false);
            } else {
                showToast("No Server Selected!");
            }
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    /**
     * Returns the SSL network entry at the network spinner's position, or null when the array
     * cannot be read or the position is out of range (for example -1 on an empty spinner).
     */
    private JSONObject getSSLNetworkObject() {
        JSONObject sslNetworkObject = null;
        try {
            JSONArray sslNetworksArray = getSSLNetworksArray();
            int position = network_spin.getSelectedItemPosition();
            sslNetworkObject = sslNetworksArray.getJSONObject(position);
        } catch (Exception e) {
            // do nothing
        }
        return sslNetworkObject;
    }

    @Override
    public void setConnectedVPN(String uuid) {
    }

    /**
     * VpnStatus may call this from any thread, so the update runs on the UI thread; the text shown
     * is the last clean log message, not the state argument.
     */
    @Override
    public void updateState(final String state,final String logmessage, final int localizedResId, final ConnectionStatus level) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show_stats(VpnStatus.getLastCleanLogMessage(Main.this),level);
            }
        });
    }

    /**
     * Adds the reported in and out counts to the shared stats that the onResume timer shows each
     * second.
     */
    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        StatisticGraphData.DataTransferStats dataTransferStats = StatisticGraphData.getStatisticData().getDataTransferStats();
        dataTransferStats.addBytesReceived(in);
        dataTransferStats.addBytesSent(out);

        DataTransferGraph.GraphData graphData = new DataTransferGraph.GraphData();
        graphData.setUp((int) out, 0);
        graphData.setDown((int) in, 0);
    }


    /**
     * Tunnel state from SSHTunnelCore; a non-zero id is shown and saved as SSH_STATUS, so
     * renderLastEvent can restore it later.
     */
    @Override
    public void updateState(int resid) {

        if (resid != 0) {
            status.setText(resid);
            editor.putInt("SSH_STATUS",resid).apply();
        }

        // Disconnected or auth failure unlocks the inputs and stops the stats; connecting states
        // lock the inputs; connected also starts loading a rewarded ad.
        switch (resid) {
            case R.string.state_disconnected:
            case R.string.state_auth_failed:
                status.setTextColor(Color.RED);
                enabledWidgets(true);
                StatisticGraphData.getStatisticData().getDataTransferStats().stop();
                graph.stop();
                showBanner(true);
                break;
            case R.string.state_connecting:
            case R.string.state_auth:
            case R.string.state_reconnecting:
                status.setTextColor(Color.WHITE);
                enabledWidgets(false);
                showBanner(false);
                break;
            case R.string.state_connected:
                TastyToast.makeText(this, "Connected Success", TastyToast.LENGTH_SHORT, TastyToast.SUCCESS).show();
                status.setTextColor(Color.BLUE);
                enabledWidgets(false);
                showBanner(false);
                rewardedAd = createAndLoadRewardedAd();
                break;
        }
    }

    /**
     * Restores the status after recreation: type 0 shows the saved OpenVPN text, and other types
     * show the saved tunnel state, disconnected if none was saved, and set the widgets to match.
     */
    private void renderLastEvent() {
        int last_status = prefs.getInt("SSH_STATUS",R.string.state_disconnected);
        int type = ConfigUtil.getInstance(this).getConnectionType();
        if(type == 0){
            String str = prefs.getString("OPENVPN_STATUS","");
            status.setText(str);
        }else{
            status.setText(last_status);
            switch (last_status) {
                case R.string.state_disconnected:
                case R.string.state_auth_failed:
                    enabledWidgets(true);
                    StatisticGraphData.getStatisticData().getDataTransferStats().stop();
                    graph.stop();
                    showBanner(true);
                    break;
                case R.string.state_connecting:
                case R.string.state_auth:
                case R.string.state_reconnecting:
                    enabledWidgets(false);
                    showBanner(false);
                    break;
                case R.string.state_connected:
                    TastyToast.makeText(this, "Connected Success", TastyToast.LENGTH_SHORT, TastyToast.SUCCESS).show();
                    enabledWidgets(false);
                    showBanner(false);
                    break;
            }
        }
    }

    /**
     * Dialog for a custom payload or SNI host, filled from preferences; the advance button opens
     * GeneratorHelper for the selected server's profile.
     */
    private void showCustomPayload() {
        View view = getLayoutInflater().inflate(R.layout.custom_payload, null);
        custom_payload_input = (EditText) view.findViewById(R.id.custom_payload_input);
        EditText custom_sni_input = (EditText) view.findViewById(R.id.custom_sni_input);
        Button custom_btn_advance = (Button) view.findViewById(R.id.custom_btn_advance);
        Button custom_btn_cancel = (Button) view.findViewById(R.id.custom_btn_cancel);
        Button custom_btn_save = (Button) view.findViewById(R.id.custom_btn_save);

        ConfigUtil ssl = ConfigUtil.getInstance(this);

        custom_payload_input.setText(prefs.getString("custom_payload_input", ""));
        custom_sni_input.setText(prefs.getString("custom_sni_input", ""));

        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .create();
        alertDialog.setTitle("Custom");
        alertDialog.setView(view);

        custom_btn_advance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Throws when no server is selected, which the catch turns into a toast.
                    JSONObject serverObject = (JSONObject) server_spin.getSelectedItem();
                    String name = serverObject.getString("Name");
                    String category = serverObject.getString("Category");
                    VpnProfile vpnProfile = getPM().getProfileByName(name + "-" + category);
                    gh = new GeneratorHelper(Main.this);
                    gh.setCancelListener(Main.this);
                    gh.setVpnProfile(vpnProfile);
                    gh.show();
                    // Shows the payload dialog again after opening the generator; onCancel later
                    // refreshes the payload field.
                    alertDialog.show();
                } catch (Exception e) {
                    showToast(e.getMessage());
                }
            }
        });

        custom_btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String payload = custom_payload_input.getText().toString();
                String sni = custom_sni_input.getText().toString();
                int type = connect_type.getCheckedRadioButtonId();
                // The SSL type needs an SNI host, and every other type needs a payload; an empty
                // value keeps the dialog open with a toast.
                if (type == R.id.type_ssh_ssl) {
                    if (sni.isEmpty()) {
                        showToast("SNI Host cannot be empty!");
                        alertDialog.show();
                    } else {
                        editor.putString("custom_sni_input", sni).apply();
                        ssl.setSni(sni);
                        alertDialog.dismiss();
                    }
                } else {
                    if (payload.isEmpty()) {
                        showToast("Payload is empty!");
                        alertDialog.show();
                    } else {
                        // Saves the value both to ConfigUtil, which the injector reads, and to
                        // preferences, which fill the dialog next time.
                        ssl.setPayload(payload);
                        editor.putString("custom_payload_input", payload).apply();
                        alertDialog.dismiss();
                    }
                }
            }
        });

        custom_btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling or dismissing unchecks the payload toggle, so leaving without saving
                // means the default network payload is used.
                use_payload.setChecked(false);
                alertDialog.dismiss();
            }
        });

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface alert) {
                use_payload.setChecked(false);
            }
        });
        alertDialog.show();
    }	

    /**
     * Result of GeneratorHelper: true unchecks the payload toggle and re-enables network choice;
     * false keeps the toggle checked, locks the network spinner, and shows the payload ConfigUtil
     * now holds.
     */
    @Override
    public void onCancel(boolean status) {
        use_payload.setChecked(!status);
        network_spin.setEnabled(status);

        if (!status) {
            ConfigUtil cu = ConfigUtil.getInstance(this);
            // custom_payload_input is set by showCustomPayload, which opens the generator, so it
            // exists whenever this runs.
            custom_payload_input.setText(cu.getPayload());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    /**
     * About opens the info dialog, and Log opens the log screen for the checked type; the call to
     * super lets other items fall through to default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_about:
                about();
                break;
            case R.id.menu_log:
                showLog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Opens the link with the system VIEW action; an empty string gives a toast and starts no
     * activity.
     */
    public void viewWeb(String contact) {
        if (contact.isEmpty()) {
            showToast("Link is empty!");
        } else {
            Intent browser = new Intent("android.intent.action.VIEW", Uri.parse(contact));
            startActivity(browser);
        }
    }

    /**
     * Shows the about dialog with a set credit line; if that credit view is GONE or INVISIBLE in
     * the layout, finish() is called as well.
     */
    public void about() {
        final View about = getLayoutInflater().inflate(R.layout.about_app, null);
        TextView about_developer = (TextView) about.findViewById(R.id.developer);
        about_developer.setText("Build By Alex Carter ");
        int about_visibility = about_developer.getVisibility();
        if (about_visibility == View.GONE)
            finish();
        else if (about_visibility == View.INVISIBLE)
            finish();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("About");
        builder.setView(about);
        builder.setPositiveButton("Ok", null);
        builder.show();
    }


    /**
     * Copies the network settings into ConfigUtil, then starts InjectorService with the profile
     * UUID, but only when both credentials are filled in.
     */
    private void startInjector(VpnProfile vp) {
        try {
            ConfigUtil cu = ConfigUtil.getInstance(this);

            JSONObject sslNetworkObject = getSSLNetworkObject();
            // Without a custom payload, the SNI host of the selected SSL network is used whenever
            // such an entry exists.
            if (!use_payload.isChecked() && sslNetworkObject != null) {
                cu.setSni(sslNetworkObject.getString("SNIHost"));
            }

            // Without a custom payload on a non-SSL type, the payload comes from the selected
            // default network, and the proxy host and port from the server's ProxySettings.
            if (!use_payload.isChecked() && connect_type.getCheckedRadioButtonId() != R.id.type_ssh_ssl) {
                JSONObject serverObject = (JSONObject) server_spin.getSelectedItem();
                JSONObject proxyObject = serverObject.getJSONObject("ProxySettings");
                int np = network_spin.getSelectedItemPosition();
                JSONArray networksArray = getNetworksArray();
                // The spinner position is used as the array index; this works because
                // loadDefaultNetwork adds names in array order.
                JSONObject networkObject = networksArray.getJSONObject(np);
                String payload = networkObject.getString("Payload");
                String squid = proxyObject.getString("Squid");
                String port = proxyObject.getString("Port");

                cu.setPayload(payload);
                cu.setProxy(squid);
                cu.setProxyPort(port);

            }
        } catch (Exception e) {
            showToast("Start VPN Error: " + e.getMessage());
        }

        String username = this.username.getText().toString();
        String password = this.password.getText().toString();

        if (username.isEmpty()) {
            showToast("Username is empty!");
        } else if (password.isEmpty()) {
            showToast("Password is empty!");
        } else {
            // The "START" action and the UUID tell InjectorService which stored profile to run.
            startService(new Intent(this, InjectorService.class).setAction("START").putExtra("UUID", vp.getUUIDString()));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Applies OpenVPN levels to the UI only when the saved type is 0; the message is also saved as
     * OPENVPN_STATUS for renderLastEvent.
     */
    private void show_stats(String msg,ConnectionStatus level) {
        if (msg != null) {
            int type = ConfigUtil.getInstance(this).getConnectionType();
            if(type == 0){
                status.setText(msg);
                editor.putString("OPENVPN_STATUS",msg).apply();
                switch (level) {
                    case LEVEL_START:
                    case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                    case LEVEL_CONNECTING_SERVER_REPLIED:
                    case LEVEL_VPNPAUSED:
                        enabledWidgets(false);
                        showBanner(false);
                        break;
                    case LEVEL_CONNECTED:
                        TastyToast.makeText(this, "Connected Success", TastyToast.LENGTH_SHORT, TastyToast.SUCCESS).show();
                        enabledWidgets(false);
                        showBanner(false);
                        break;
                    case LEVEL_AUTH_FAILED:
                    case LEVEL_NOTCONNECTED:
                        // A failed or ended connection clears the connected-profile mark before
                        // the inputs are unlocked.
                        getPM().setConntectedVpnProfileDisconnected(this);
                        enabledWidgets(true);
                        showBanner(true);
                        break;
                    // With no network the inputs stay locked, since the connection attempt is
                    // still active.
                    case LEVEL_NONETWORK:
                        enabledWidgets(false);
                        break;
                }
            }
        }
    }

    /**
     * true is the idle layout (graph hidden, connect shown, inputs enabled); false is the busy
     * layout with disconnect shown and every input and radio button disabled.
     */
    private void enabledWidgets(boolean status) {
        if (status){
            graphView.setVisibility(View.GONE);
            connect.setVisibility(View.VISIBLE);
            disconnect.setVisibility(View.GONE);
        }else{
            graphView.setVisibility(View.VISIBLE);
            connect.setVisibility(View.GONE);
            disconnect.setVisibility(View.VISIBLE);
        }
        for (int i = 0; i < connect_type.getChildCount(); i++) {
            connect_type.getChildAt(i).setEnabled(status);
        }
        username.setEnabled(status);
        password.setEnabled(status);
        use_payload.setEnabled(status);
        bt_toggle_input.setEnabled(status);
        server_spin.setEnabled(status);
        network_spin.setEnabled(status);
        category_spin.setEnabled(status);
    }

    /**
     * Shared ProfileManager instance that holds the profiles created in loadServers.
     */
    private ProfileManager getPM() {
        return ProfileManager.getInstance(this);
    }

    /**
     * Adds the state and byte listeners again, binds to the service, sets the widgets from
     * InjectorService.isRunning, and restarts the stats timer.
     */
    @Override
    protected void onResume() {
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);
        doBind();
        if (InjectorService.isRunning){
            enabledWidgets(false);
        }else{
            enabledWidgets(true);
        }
        //Start timer
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        StatisticGraphData.DataTransferStats dataTransferStats = StatisticGraphData.getStatisticData().getDataTransferStats();
                        String txBytes = dataTransferStats.byteCountToDisplaySize(dataTransferStats.getBytesSent(),false);
                        upBytes.setText(txBytes);
                        String rxBytes = dataTransferStats.byteCountToDisplaySize(dataTransferStats.getBytesReceived(),false);
                        dlBytes.setText(rxBytes);
                        String duration;
                        // Elapsed time shows only while connected; otherwise the text is reset to
                        // zeros.
                        if (dataTransferStats.isConnected()) {
                            duration = dataTransferStats.elapsedTimeToDisplay(dataTransferStats.getElapsedTime());
                        }else{
                            duration = "[00h:00m:00s]";
                        }
                        elapsedTime.setText(duration);
                    }
                });
            }
        }, 0l, 1000l); //Update transfer stats every second
        super.onResume();
    }

    /**
     * Each cleanup step is inside one try block, so the first step that throws skips the ones
     * after it.
     */
    @Override
    protected void onDestroy(){
        try {
            doUnbind();
            VpnStatus.removeStateListener(this);
            VpnStatus.removeByteCountListener(this);
            if (timer != null) timer.cancel();
            // Ends the liveData loop within about one second, at its next check.
            dataUpdate.setName("stopped");
        }catch(Exception e){
                // do nothing
        }
        super.onDestroy();
    }

    /**
     * The dialog cannot be cancelled with back; Exit ends the whole process through
     * System.exit(0), and Minimize sends the task to the background while the service keeps
     * running.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this).setMessage("Do you want to Minimize or Exit?")
                .setCancelable(false)
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        System.exit(0);
                    }
                })
                .setNegativeButton("Minimize", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id) {
                        minimize();
                    }
                })
                .setNeutralButton("Cancel", null)
                .show();
    }

    public void minimize() {
        moveTaskToBack(true);
    }


    private void showBanner(boolean status){
    }
}
