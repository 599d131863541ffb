/*
 * Lists the phone's paired Bluetooth devices, lets the user pick one from a spinner, reads that
 * device's battery level and shows it in labels, a progress bar, a notification and a widget
 * update broadcast. startSearching rebuilds the list from the bonded set and then calls
 * populateSpinner, which restores the last pick saved in the "MyPrefs" preferences and installs
 * the spinner listeners. getBattery_level is the shared reader: LE devices go through a GATT read
 * of the battery characteristic, other types through a reflective getBatteryLevel call, and both
 * answer through a BatteryLevelCallback. The single broadcastReceiver field, replaced by
 * initReceiver, hears headset connection changes and, when asked, the "com.battery.Level"
 * broadcast. Once a level is read, batteryUpdateHandler reruns startSearching every five seconds
 * until onDestroy clears it.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.solvitra.bluetoothdevice.batterylevel.kk.R;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ACApplication;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.AdNetworkClass;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.MyInterstitialAdsManager;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.eu_consent_Helper;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.BluetoothConnection.BluetoothConnectDisconnect;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.BluetoothConnection.BluetoothReceiverListener;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.adapter.BluetoothConnectDeviceAdapter;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.adapter.CustomSpinnerAdapter;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.model.BluetoothModel;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.notification.BluetoothMyNotification;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.receiver.BluetoothAlarmReceiver;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.service.AppBluetoothService;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.service.BluetoothBatteryLevelService;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils.BatteryLevelCallback;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils.BluetoothSharedPrefsUtils;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils.MiscUtil;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * connects and updatePb are the BluetoothReceiverListener callbacks; the first rescans and
 * re-registers the receiver, the second starts the repeating rescan.
 */
public class BluetoothDeviceActivity extends AppCompatActivity implements BluetoothReceiverListener {
    BluetoothAdapter bluetoothAdapter = null;
    BroadcastReceiver broadcastReceiver;
    TextView tvPairedDevices;
    TextView txtNoPairedDeviceFound;
    BluetoothConnectDeviceAdapter mAdapter;
    RecyclerView rvPairedDevice;
    /**
     * The same list instance is handed to mAdapter, so startSearching clears and refills it in
     * place and then calls refresh rather than building a new list.
     */
    final List<BluetoothModel> bluetoothModelList = new ArrayList<>();
    MyInterstitialAdsManager interstitialAdManager;
    /**
     * This handler is bound to the main looper, so the rescan runnables touch views on the UI
     * thread. Calling removeCallbacksAndMessages(null) on it, as onDestroy does, drops every
     * pending rescan.
     */
    private Handler batteryUpdateHandler = new Handler(Looper.getMainLooper());
    /**
     * Only the first run waits this long; each run then reposts itself with a fixed 5000 ms delay.
     */
    private static final long BATTERY_UPDATE_DELAY_MS = 1000; // Delay in milliseconds

    ProgressBar waveHeader;
    TextView txtName;
    TextView txtStatus;
    TextView txtLevel;
    AppCompatImageView txtConnect;
    ImageView iv_refresh;
    ImageView ivBack;
    LinearLayout disconnectLayout;
    /**
     * Mirrors the "service" preference; both readers reload it from preferences just before
     * deciding, so the field is never trusted as fresh.
     */
    boolean isService=false;
    private BroadcastReceiver bluetoothStateReceiver;
    /**
     * Last spinner row picked, 0 being the hint row; the spinner's touch listener uses it to
     * decide whether to snap back to the hint.
     */
    private int lastSelectedPosition = 0;
    /**
     * Registered in onCreate but launched only from the Yes button of the Bluetooth dialog, which
     * cannot be pressed before onCreate has returned.
     */
    private ActivityResultLauncher<Intent> enableBtResult;

    private static final int REQUEST_BLUETOOTH_PERMISSION = 1001;
    private static final int REQUEST_LOCATION_PERMISSION = 1002;
    /**
     * Read once here; handleAudioSettings reads the "hsp" preference itself instead of this field.
     */
    Boolean hsp;

    Spinner spinnerDevices;
    /**
     * Set from the saved address in populateSpinner or from a spinner pick; while it is null,
     * connection broadcasts only clear the header and connectA2dp refuses to run.
     */
    BluetoothDevice selectedDevice;
    boolean isDarkMode = false;
        @Override
        protected void onCreate (Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            // Must come first: setTheme also calls setContentView, and every findViewById below
            // depends on the inflated layout.
            setTheme();
            txtNoPairedDeviceFound = findViewById(R.id.txtNoPairedDeviceFound);

            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            spinnerDevices = findViewById(R.id.spinnerDevices);
            hsp = BluetoothSharedPrefsUtils.Companion.getBooleanPreference(getApplicationContext(), "hsp", false);

            rvPairedDevice = findViewById(R.id.rvPairedDevice);
            // The adapter reads bluetoothModelList directly, so it shows whatever startSearching
            // has put there at the next refresh.
            mAdapter = new BluetoothConnectDeviceAdapter(this, bluetoothModelList, BluetoothDeviceActivity.this);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
            rvPairedDevice.setLayoutManager(mLayoutManager);
            rvPairedDevice.setItemAnimator(new DefaultItemAnimator());
            rvPairedDevice.setAdapter(mAdapter);

            waveHeader = findViewById(R.id.waveHeader);
            txtName = findViewById(R.id.txtName);
            txtStatus = findViewById(R.id.txtStatus);
            txtLevel = findViewById(R.id.txtLevel);
            txtConnect = findViewById(R.id.txtConnect);
            iv_refresh = findViewById(R.id.iv_refresh);
            LoadInterstitialAd();
            ivBack = findViewById(R.id.iv_back);

            disconnectLayout = findViewById(R.id.linearLayout6);
            ivBack.setOnClickListener(view -> {
                onBackPressed();
            });

            // "0.#" prints at most one fraction digit and drops a zero one, so an integer level
            // such as 85 prints as "85".
            decimalFormat = new DecimalFormat("0.#");
            // Only the headset connection filter is registered at start; the battery-level filter
            // is added after a connected device's level has been read.
            initReceiver(false);

            // The dialog only offers to turn Bluetooth on; the list is filled later, by onResume,
            // once the adapter is on.
            if (!bluetoothAdapter.isEnabled()) {
                onBluetoothServiceDialog();
           } else {
                // Proceed with Bluetooth-related tasks
                startSearching();
           }
            // Register the ActivityResultLauncher for Bluetooth enable intent
            enableBtResult = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), result -> {
                        // Only a toast is shown here; the rescan comes from onResume, which runs
                        // again when the system's enable prompt returns to this activity.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            // Bluetooth has been enabled successfully
                            Toast.makeText(this, "Bluetooth enabled successfully", Toast.LENGTH_SHORT).show();
                        } else {
                            // Bluetooth not enabled
                            Toast.makeText(this, "Bluetooth not enabled", Toast.LENGTH_SHORT).show();
                        }
                    }
            );
            iv_refresh.setOnClickListener(view -> {
                startSearching();
            });
        // When the service flag is set and the adapter is on, the background service is started if
        // needed and BluetoothAlarmReceiver gets an "update" broadcast; writing true again leaves
        // the flag unchanged.
        isService = BluetoothSharedPrefsUtils.Companion.getBooleanPreference(getApplicationContext(), "service", false);
        if (!isService) {
            Log.e("BluetoothDeviceActivity", "Service is not running");
        } else {
            if (!bluetoothAdapter.isEnabled()) {

                onBluetoothServiceDialog();

            } else {
                prepareForService();
                Intent widgetUpdateIntent = new Intent(getApplicationContext(), BluetoothAlarmReceiver.class);
                widgetUpdateIntent.setAction("update");
                sendBroadcast(widgetUpdateIntent);
                BluetoothSharedPrefsUtils.Companion.setBooleanPreference(getApplicationContext(), "service", true);
            }

        }
    }
    /**
     * Asks for each permission in its own request so each result carries one entry;
     * BLUETOOTH_CONNECT is a runtime permission only from API 31, so older releases skip it.
     */
    private void checkAndRequestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12 and above
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_PERMISSION);
            }
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request asks for one permission, so only the first result is inspected; an empty
        // result array, as when the request is cancelled, is handled as a denial.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_BLUETOOTH_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("PermissionResult", "Bluetooth connect permission granted.");
                } else {
                    Log.d("PermissionResult", "Bluetooth connect permission denied.");
                    Toast.makeText(this, "Bluetooth permission is required to connect devices.", Toast.LENGTH_SHORT).show();
                }
                break;

            case REQUEST_LOCATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("PermissionResult", "Location permission granted.");
                } else {
                    Log.d("PermissionResult", "Location permission denied.");
                    Toast.makeText(this, "Location permission is required for Bluetooth operations.", Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Starts AppBluetoothService only when it is not already running, and schedules the widget
     * alarm only in that same case and when "widgetUpdate" is false.
     */
    private void prepareForService() {
        Intent serviceIntent = new Intent(this, AppBluetoothService.class);
        if (!isMyServiceRunning()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 a background-started service must be a foreground service; the
                // compat call picks startForegroundService there.
                ContextCompat.startForegroundService(this, serviceIntent);
            } else {
                startService(serviceIntent);
            }
            boolean widgetupdate = BluetoothSharedPrefsUtils.Companion.getBooleanPreference(getApplicationContext(), "widgetUpdate", false);
            if (!widgetupdate) {
                Intent alarmIntent = new Intent(this, BluetoothAlarmReceiver.class);
                alarmIntent.setAction("update");
                // Request code 5 with action "update" identifies this alarm; FLAG_UPDATE_CURRENT
                // makes repeated calls reuse one PendingIntent instead of stacking, and the
                // spinner's stop path builds the same pair to cancel it.
                PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(this, 5, alarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                // The first alarm fires at once and then about every 2 * 60 * 1000 = 120000 ms;
                // inexact repeating lets the system batch deliveries, and RTC_WAKEUP wakes the
                // device for them.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis(),
                        2 * 60 * 1000, alarmPendingIntent);
            }

        }

    }
    private boolean isMyServiceRunning() {
        // From API 26 getRunningServices returns only this app's own services, which is all this
        // check needs; matching is by fully qualified class name.
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AppBluetoothService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // Method to reset to default state
    private void resetToDefaultSelection() {
        // Selecting row 0, the hint row, makes onItemSelected return early, so this reset starts
        // no battery read.
        txtName.setText("No Device Selected");
        txtStatus.setText("Disconnected");
        txtConnect.setVisibility(View.GONE);
        waveHeader.setProgress(0);
        spinnerDevices.setSelection(0);
    }

    private void setTheme() {
        // The private setTheme() overloads the framework's setTheme(int); the style must be set
        // before setContentView so the layout inflates with it.
        isDarkMode = ACApplication.getBoolean("DARKMODE", false);  // Default to Light Mode (false)
        if (isDarkMode) {
            Log.d("SettingsActivity", "Applying Dark Theme");
            setTheme(R.style.NightMode);
            setContentView(R.layout.activity_bluetooth_device_dark);  // Apply dark theme

        } else {
            Log.d("SettingsActivity", "Applying Light Theme");
            setTheme(R.style.AppTheme_Light);
            setContentView(R.layout.activity_bluetooth_device);
        }
    }

    private void initReceiver(boolean listenLevel) {
        // Only one receiver object is kept; unregistering the old one first keeps repeated calls
        // from leaving earlier receivers registered, and the exception for one that was never
        // registered is ignored.
        if (broadcastReceiver != null) {
            try {
                unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
            }
            broadcastReceiver = null;
        }

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {


                if (context == null || intent == null) {
                    return;
                }

                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                String action = intent.getAction();

                // Every other action that reaches this receiver is treated as a battery-level
                // broadcast, which in practice is "com.battery.Level" from the second filter.
                if ("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
                    handleConnectionStateChanged(context, intent, audioManager);

                } else {
                    handleBatteryLevelUpdate(context, intent);

                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        // Categories do not narrow matching here: an intent passes a filter when each of its own
        // categories is listed, so a broadcast with no categories still matches.
        intentFilter.addCategory("android.bluetooth.headset.intent.category.companyid.76");
        intentFilter.addCategory("android.intent.category.DEFAULT");
        intentFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        // On API 33 and above an explicit exported flag is passed so system connection broadcasts
        // still arrive; the two older branches make the same call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            registerReceiver(broadcastReceiver, intentFilter);
        } else {
            registerReceiver(broadcastReceiver, intentFilter);

        }
        // The same receiver object is registered a second time with this filter, so one
        // unregisterReceiver call later removes both registrations.
        if (listenLevel) {
            IntentFilter levelFilter = new IntentFilter();
            levelFilter.addCategory("android.bluetooth.headset.intent.category.companyid.76");
            levelFilter.addCategory("android.intent.category.DEFAULT");
            levelFilter.addAction("com.battery.Level");
            // Not exported, so the battery-level broadcast is accepted only from this app itself.
            ContextCompat.registerReceiver(this, broadcastReceiver, levelFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    private void handleConnectionStateChanged(Context context, Intent intent, AudioManager audioManager) {
        // A missing state extra yields -1, which matches no case in the switch below, so only the
        // header update runs.
        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The UI work is queued on the main looper; when selectedDevice is null the header is
        // cleared but the state switch still runs.
        mainHandler.post(() -> {
            if (selectedDevice == null) {
                resetUI();
            } else {
                if (device != null) {
                    // When BLUETOOTH_CONNECT is missing on API 31+ the permission is requested and
                    // the whole update, state switch included, is skipped for this broadcast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(BluetoothDeviceActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(BluetoothDeviceActivity.this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_PERMISSION);
                        return;
                    }

                    txtName.setText(device.getName());
                    txtStatus.setText("Device Connected");
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();


                    // Row 0 is the hint, so the bonded device yielded i-th sits at row i. Devices
                    // are matched by name, which may be null, so when two bonded devices share a
                    // name the later one wins.
                    List<String> deviceNames = new ArrayList<>();
                    deviceNames.add("Select Device");
                    // Example: bonded devices iterate as A, B, C and the broadcast names B; the
                    // rows become "Select Device", A, B, C and selection ends at 2.
                    int position = 1;
                    int selection = 0;
                    for (BluetoothDevice bondedDevice : pairedDevices) {
                        deviceNames.add(bondedDevice.getName());
                        if (Objects.equals(bondedDevice.getName(), device.getName())) {
                            selection = position;
                        }
                        position++;
                    }

                    CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(this, deviceNames, isDarkMode);  // Pass theme state

                    spinnerDevices.setAdapter(adapter);
                    spinnerDevices.setSelection(selection);
                    // Saving name, address and row lets populateSpinner restore this device after
                    // the activity restarts.
                    SharedPreferences sharedPrefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString("selectedDeviceName", device.getName());
                    editor.putString("selectedDeviceAddress", device.getAddress());
                    editor.putInt("selection", selection);
                    editor.apply();

                    // On a successful read this also starts the repeating rescan through
                    // batteryUpdateHandler.
                    updateBatteryLevel(device);
                }
            }

            switch (state) {
                case BluetoothProfile.STATE_DISCONNECTED:
                    updateDisconnectedState(context);
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    updateConnectedState(context, device, audioManager);
                    break;
            }
        });
    }

    /**
     * Clears the screen to a disconnected state; the "hsp" flag is reset only on API 26 and above.
     */
    private void updateDisconnectedState(Context context) {
        txtStatus.setText("Disconnected");
        txtLevel.setText("0%");
        waveHeader.setProgress(0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BluetoothSharedPrefsUtils.Companion.setBooleanPreference(context, "hsp", false);
        }
    }


    private void updateConnectedState(Context context, BluetoothDevice device, AudioManager audioManager) {
        if (device != null) {
            txtName.setText(device.getName());
            txtStatus.setText("Device Connected");
            // A stored -1 shows "0%"; the progress bar clamps a -1 to its minimum of 0, so both
            // read as empty.
            int level = BluetoothSharedPrefsUtils.Companion.getIntegerPreference(context, "level", -1);
            txtLevel.setText(level >= 0 ? level + "%" : "0%");  // Use stored battery level if available
            waveHeader.setProgress(level);  // Update progress bar
            // Audio routing follows the "hsp" preference, read inside handleAudioSettings.
            handleAudioSettings(audioManager, device);
        }
    }

    private void handleBatteryLevelUpdate(Context context, Intent intent) {
        // Both extras default to 0, so a broadcast without them changes neither label.
        int level = intent.getIntExtra("level", 0);
        int progress = intent.getIntExtra("progress", 0);

        // Example: level 0 with progress -1 and a stored level of 40 shows "40%"; level 0 with
        // progress 0 changes nothing on screen.
        if (level > 0) {  // Device is connected and battery level is valid
            updateBatteryLevel(context, level);
        } else if (progress == -1) {  // Device is disconnected
            int storedLevel = BluetoothSharedPrefsUtils.Companion.getIntegerPreference(context, "level", -1);
            if (storedLevel >= 0) {
                txtLevel.setText(storedLevel + "%");  // Display the stored battery level
                waveHeader.setProgress(storedLevel);
            }
        }

        // The level service is stopped after every level broadcast, whatever branch ran; stopping
        // a service that is not running has no effect.
        context.stopService(new Intent(context, BluetoothBatteryLevelService.class));
    }

    private void updateBatteryLevel(Context context, int level) {
        // The stored "level" is what updateConnectedState and the disconnected branch of
        // handleBatteryLevelUpdate fall back on later.
        BluetoothSharedPrefsUtils.Companion.setIntegerPreference(context, "level", level);
        txtLevel.setText(level + "%");
        waveHeader.setProgress(level);
    }

    private void resetUI() {
        txtName.setText("");
        txtLevel.setText("0%");
        waveHeader.setProgress(0);
        txtStatus.setText("Disconnected");
    }

    /**
     * With "hsp" set, audio is routed to the headset's SCO voice link; otherwise SCO is dropped
     * and media goes through A2DP.
     */
    private void handleAudioSettings(AudioManager audioManager, BluetoothDevice device) {
        if (BluetoothSharedPrefsUtils.Companion.getBooleanPreference(getApplicationContext(), "hsp", false)) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // resetSco stops any earlier SCO link before a new one is started below, so
            // startBluetoothSco begins from a stopped state.
            resetSco(audioManager);
            audioManager.setBluetoothA2dpOn(false);
            audioManager.setBluetoothScoOn(true);
            // The pause is a delayed post, so the main looper is not blocked meanwhile.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                audioManager.startBluetoothSco();
                // 15 and 8 are absolute volume indexes; what share of full volume they give
                // depends on each stream's maximum on the device.
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 15, 0);
                // ADJUST_SAME with FLAG_SHOW_UI shows the volume panel without changing
                // the level just set.
                audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
            }, 500);
        } else {
            // SCO is stopped only when A2DP is already reported on; otherwise the SCO state is
            // left as it is before switching to normal mode.
            if (audioManager.isBluetoothA2dpOn()) {
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
            }
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setBluetoothA2dpOn(true);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * Reads the level and wires the disconnect button; the click goes straight to disconnectDevice
     * with no confirmation, unlike the spinner path, which shows disconnectDialog first.
     */
    private void fetchBatteryLevel(BluetoothDevice device) {
        final DecimalFormat finalDecimalFormat = new DecimalFormat("0.#");
        getBattery_level(device, new BatteryLevelCallback() {
            @Override
            public void onBatteryLevelReceived(int batteryLevel) {
                waveHeader.setProgress(batteryLevel);
                txtLevel.setText(finalDecimalFormat.format(batteryLevel) + " %");
                Log.e("batteryLevel:", "Get: " + batteryLevel);
                // A new listener replaces the previous one on each success, so only the latest
                // device is disconnected.
                txtConnect.setOnClickListener(v -> {
                    disconnectDevice(device);
                });
            }

            @Override
            public void onBatteryLevelError() {
                waveHeader.setProgress(0);
                txtLevel.setText("0 %");
                txtStatus.setText("Not Connected");
                txtConnect.setVisibility(View.GONE);
                showBatteryErrorDialog("Unable to retrieve battery level. Defaulting to -1.");
            }
        });
    }
    /**
     * Rebuilds the spinner from the bonded set, restores the last saved pick and installs the
     * touch and selection listeners; the rows are the hint followed by the bonded devices in set
     * iteration order.
     */
    public void populateSpinner() {
        List<String> deviceNames = new ArrayList<>();
        deviceNames.add("Select Device"); // Default hint
        // A new notification object replaces the one held by HomeScreenActivity on each call; the
        // selection listener below updates it.
        HomeScreenActivity.Companion.setBtMyNotification(new BluetoothMyNotification(this));
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                deviceNames.add(device.getName());
            }
            CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(this, deviceNames, isDarkMode);  // Pass theme state
            spinnerDevices.setAdapter(adapter);

            txtNoPairedDeviceFound.setVisibility(View.GONE);

            // Retrieve saved device info from SharedPreferences
            SharedPreferences sharedPrefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
            String deviceName = sharedPrefs.getString("selectedDeviceName", null);
            String deviceAddress = sharedPrefs.getString("selectedDeviceAddress", null);
            final int selectPos = sharedPrefs.getInt("selection", 0);
            Log.e("deviceName", "Device:" + deviceName);
            Log.e("deviceAddress", "Device:" + deviceAddress);
            Log.e("selectPos", "Device:" + selectPos);

            if (deviceName != null && deviceAddress != null) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // The saved address came from getAddress in this class's preference writers; the
                // device object is built from it without checking that it is still bonded.
                selectedDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);

                BatteryLevelCallback callback = new BatteryLevelCallback() {


                    @Override
                    public void onBatteryLevelReceived(int batteryLevel) {
                        // -1 means the device reported no level; the screen then drops back to the
                        // hint row instead of showing a stale device.
                        if (batteryLevel != -1) {
                            spinnerDevices.setSelection(selectPos);
                            txtName.setText(deviceName);
                            txtStatus.setText("Last Connected");
                            txtLevel.setText(decimalFormat.format(batteryLevel) + " %");
                            txtConnect.setVisibility(View.VISIBLE);
                            updateWidgetWithBatteryLevel(selectedDevice, batteryLevel);
                            waveHeader.setProgress(batteryLevel);
                        } else {
                            resetToDefaultSelection();
                        }
                    }

                    @Override
                    public void onBatteryLevelError() {
                        resetToDefaultSelection();
                    }
                };

                getBattery_level(selectedDevice, callback);
            } else {
                resetToDefaultSelection();
            }
            // Spinner touch listener
            spinnerDevices.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        // Check if spinner is not already at the first position
                        if (lastSelectedPosition != 0) {
                            spinnerDevices.setSelection(0); // Reset to first position
                        }
                    }
                    return false; // Returning false allows other listeners to process the event.
                }
            });

            final DecimalFormat finalDecimalFormat = new DecimalFormat("0.#");
            spinnerDevices.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    lastSelectedPosition = position;
                    // Device rows run from 1 to the bonded count; for example, with three devices,
                    // rows 1, 2 and 3 pass and row 0, the hint, returns early.
                    if (position == 0 || position > pairedDevices.size()) {
                        Log.e("BluetoothDeviceActivity", "Invalid position selected: " + position);
                        return; // Handle invalid selection
                    }
                    // The captured set is the one the names were read from, so index position - 1
                    // lines up with the row, the hint taking row 0.
                    selectedDevice = pairedDevices.toArray(new BluetoothDevice[0])[position - 1];
                    Log.e("selectedDevice", "Device:" + selectedDevice);
                    SharedPreferences sharedPrefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString("selectedDeviceName", selectedDevice.getName());
                    editor.putString("selectedDeviceAddress", selectedDevice.getAddress());
                    editor.putInt("selection", position);
                    editor.apply();

                    // The branch follows HomeScreenActivity's connection test; this class's own
                    // isConnected is only logged.
                    if (HomeScreenActivity.Companion.isConnected(selectedDevice)) {
                        Log.e("selectedDevice", "Device:" + selectedDevice);
                        Log.e("isConnected", "" + isConnected(selectedDevice));
                        getBattery_level(selectedDevice, new BatteryLevelCallback() {
                            @Override
                            public void onBatteryLevelReceived(int batteryLevel) {
                                // The level broadcast filter is added only once a connected device
                                // has answered, so "com.battery.Level" is heard only while such a
                                // device is shown.
                                initReceiver(true);
                                disconnectLayout.setVisibility(View.VISIBLE);
                                // A level of -1 means the device reports none: shown as N/A.
                                waveHeader.setProgress(Math.max(batteryLevel, 0));
                                txtName.setText(selectedDevice.getName());
                                txtLevel.setText(batteryLevel != -1 ? finalDecimalFormat.format(batteryLevel) + " %" : "N/A");
                                txtStatus.setText("Connected");
                                txtConnect.setVisibility(View.VISIBLE);
                                txtConnect.setOnClickListener(v -> {
                                    disconnectDialog(selectedDevice);
                                });
                                Log.e("batteryLevel:", "Get:" + batteryLevel);
                                // The notification shows "N/A" for -1, the same rule as the level
                                // label.
                                HomeScreenActivity.Companion.getBtMyNotification()
                                        .updateStatus(selectedDevice.getName(), batteryLevel != -1 ? batteryLevel + "%" : "N/A");
                                // Retrieve and check the saved preference for the Bluetooth service
                                isService = BluetoothSharedPrefsUtils.Companion.getBooleanPreference(getApplicationContext(), "service", false);

                                // Mirrors onCreate: the service and the widget update run only
                                // when the flag is on and the adapter is enabled.
                                if (isService && bluetoothAdapter.isEnabled()) {
                                    prepareForService();
                                    Intent widgetUpdateIntent = new Intent(getApplicationContext(), BluetoothAlarmReceiver.class);
                                    widgetUpdateIntent.setAction("update");
                                    sendBroadcast(widgetUpdateIntent);
                                } else {
                                    // When the service flag is off, or the adapter is off, this
                                    // path stops the service and cancels the widget alarm when
                                    // "widgetUpdate" is false. Bluetooth itself is left as it is.
                                    stopService(new Intent(getApplicationContext(), AppBluetoothService.class));

                                    boolean isWidgetEnabled = BluetoothSharedPrefsUtils.Companion.getBooleanPreference(getApplicationContext(), "widgetUpdate", false);
                                    if (!isWidgetEnabled) {
                                        Intent alarmIntent = new Intent(getApplicationContext(), BluetoothAlarmReceiver.class);
                                        alarmIntent.setAction("update");
                                        // Same request code 5 and "update" action as
                                        // prepareForService, so this PendingIntent matches the
                                        // scheduled one and cancel removes that alarm.
                                        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(BluetoothDeviceActivity.this, 5, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
                                        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                                        alarmManager.cancel(alarmPendingIntent);
                                    }
                                }

                                // Update the Bluetooth widget for connected state
                                Intent widgetUpdateIntent = new Intent(getApplicationContext(), BluetoothAlarmReceiver.class);
                                widgetUpdateIntent.setAction("update");
                                sendBroadcast(widgetUpdateIntent);

                            }

                            @Override
                            public void onBatteryLevelError() {
                                disconnectLayout.setVisibility(View.GONE);
                                waveHeader.setProgress(0);
                                txtName.setText(selectedDevice.getName());
                                txtLevel.setText("0 %");
                                txtStatus.setText("Not Connected");
                                txtConnect.setVisibility(View.GONE);
                                // Both level failures, from the LE read or from reflection, land
                                // here and leave the device shown as not connected.
                                showBatteryErrorDialog("Unable to retrieve battery level. Defaulting to -1.");
                            }
                        });

                    } else {
                        // Dropping back to the connection-only filter stops level broadcasts for a
                        // device that is not connected.
                        showDeviceNotConnectedDialog();
                        initReceiver(false);
                        disconnectLayout.setVisibility(View.GONE);
                        waveHeader.setProgress(0);
                        txtName.setText(selectedDevice.getName());
                        txtLevel.setText("0 %");
                        txtStatus.setText("Not Connected");
                        txtConnect.setVisibility(View.GONE);
                    }
                    lastSelectedPosition = position;

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
        } else {
            // With no bonded devices the spinner holds only the hint and a message row, and the
            // touch listener is replaced by one that does nothing.
            txtNoPairedDeviceFound.setVisibility(View.VISIBLE);
            deviceNames.add("No paired devices found"); // Message
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, deviceNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerDevices.setAdapter(adapter);
            txtNoPairedDeviceFound.setVisibility(View.VISIBLE);
            spinnerDevices.setOnTouchListener((v, event) -> false);

        }
    }


    /**
     * A one-button notice built on the shared confirm layout with the No button hidden; Yes only
     * dismisses it.
     */
    private void showNoPairedDevicesDialog() {
        // Create a custom dialog
        Dialog dialog = new Dialog(this, R.style.TransparentDialog);
        dialog.setContentView(R.layout.dialog_confirm_pair);

        // Initialize views
        TextView tvDialogMessage = dialog.findViewById(R.id.tvConfirmMessage);

        AppCompatImageView btnYes = dialog.findViewById(R.id.btnYes);
        AppCompatImageView btnNo = dialog.findViewById(R.id.btnNo);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);


        // Set dialog content
        btnNo.setVisibility(View.GONE);
        tvTitle.setText("No Paired Devices Found");
        tvDialogMessage.setText("It seems that there are no paired devices available. Please pair a device via Bluetooth settings to proceed.");

        // Set button click listeners
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss the dialog if it's showing
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Log when the dialog is dismissed
                Log.d("Dialog", "Dialog dismissed");
            }
        });
        // Show the dialog
        dialog.show();
    }

    /**
     * An explicit intent to BluetoothAlarmReceiver, carrying the device name and level as extras,
     * unlike the bare "update" broadcasts elsewhere.
     */
    private void updateWidgetWithBatteryLevel(BluetoothDevice device, int batteryLevel) {
        Intent widgetUpdateIntent = new Intent(this, BluetoothAlarmReceiver.class);
        widgetUpdateIntent.setAction("update");
        widgetUpdateIntent.putExtra("deviceName", device.getName());
        widgetUpdateIntent.putExtra("batteryLevel", batteryLevel);
        sendBroadcast(widgetUpdateIntent);
    }

    /**
     * On success the level is shown and the repeating rescan is restarted: pending runnables are
     * cleared first so at most one chain runs, the first run comes after 1000 ms and each later
     * one 5000 ms after the previous.
     */
    private void updateBatteryLevel(BluetoothDevice device) {
        getBattery_level(device, new BatteryLevelCallback() {
            @Override
            public void onBatteryLevelReceived(int batteryLevel) {
                txtLevel.setText(batteryLevel + " %");
                waveHeader.setProgress(batteryLevel);
                batteryUpdateHandler.removeCallbacksAndMessages(null); // Remove pending callbacks

                Runnable updateTask = new Runnable() {
                    @Override
                    public void run() {
                        startSearching();
                        // Reposting this same runnable keeps the chain going until
                        // removeCallbacksAndMessages clears it.
                        batteryUpdateHandler.postDelayed(this, 5000);
                    }
                };
                batteryUpdateHandler.postDelayed(updateTask, BATTERY_UPDATE_DELAY_MS);
            }

            @Override
            public void onBatteryLevelError() {
                // A failed read shows "NA" and leaves any running rescan chain untouched.
                txtLevel.setText("NA");
                waveHeader.setProgress(0);
            }
        });
    }

    /**
     * Asks the helper to act on both the A2DP and HEADSET profiles for the address, then shows the
     * not-connected state; the name label comes from selectedDevice.
     */
    public void disconnectDevice(BluetoothDevice device) {
        BluetoothConnectDisconnect connectDisconnect = new BluetoothConnectDisconnect(this);
        connectDisconnect.manageConnection(BluetoothProfile.A2DP, device.getAddress());
        connectDisconnect.manageConnection(BluetoothProfile.HEADSET, device.getAddress());
        disconnectLayout.setVisibility(View.GONE);
        waveHeader.setProgress(0);
        txtName.setText(selectedDevice.getName());
        txtLevel.setText("0 %");
        txtStatus.setText("Not Connected");
        txtConnect.setVisibility(View.GONE);
    }

    /**
     * Static, so it holds the GATT client from the latest LE read across all instances; each LE
     * read overwrites it, and onDestroy closes it.
     */
    static BluetoothGatt bluetoothGatt;
    DecimalFormat decimalFormat;
    BluetoothDevice device;

    /**
     * A null device reports the error synchronously. LE devices answer later through
     * BluetoothGattCallback, whose calls arrive on a binder thread; the answer is posted to the
     * main looper, and the GATT client is closed once it is known. Classic devices answer
     * synchronously on the caller's thread.
     */
    public static void getBattery_level(BluetoothDevice device, BatteryLevelCallback callback) {
        // Example: a null device calls onBatteryLevelError at once on the caller's thread and
        // opens no connection.
        if (device == null) {
            callback.onBatteryLevelError();  // No device, so call error callback
            return;
        }

        if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            // For Bluetooth Low Energy (BLE) devices
            bluetoothGatt = device.connectGatt(null, false, new BluetoothGattCallback() {
                private final Handler mainHandler = new Handler(Looper.getMainLooper());

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        gatt.discoverServices(); // Discover services once connected
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Closing unregisters the client, after which it delivers no more
                        // callbacks; every error or success branch closes before answering.
                        gatt.close();
                        mainHandler.post(() -> callback.onBatteryLevelError());  // Disconnected, call error callback
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // The battery service and level characteristic UUIDs come from
                        // BluetoothBatteryLevelService; a device without either one reports an
                        // error.
                        BluetoothGattService batteryService = gatt.getService(BluetoothBatteryLevelService.BATTERY_SERVICE_UUID);
                        BluetoothGattCharacteristic batteryLevelCharacteristic = null;
                        if (batteryService != null) {
                            batteryLevelCharacteristic = batteryService.getCharacteristic(BluetoothBatteryLevelService.BATTERY_LEVEL_UUID);
                        }

                        if (batteryLevelCharacteristic != null) {
                            gatt.readCharacteristic(batteryLevelCharacteristic);  // Read battery level
                        } else {
                            gatt.close();
                            mainHandler.post(() -> callback.onBatteryLevelError());  // Service or characteristic not found
                        }
                    } else {
                        gatt.close();
                        mainHandler.post(() -> callback.onBatteryLevelError());  // Service discovery failed
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS && characteristic != null) {
                        // A successful read of another characteristic neither closes the client
                        // nor calls back.
                        if (characteristic.getUuid().equals(BluetoothBatteryLevelService.BATTERY_LEVEL_UUID)) {
                            // The level is read as one unsigned byte at offset 0, so values range
                            // 0 to 255; a device reporting 85 gives 85.
                            int batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                            gatt.close();
                            mainHandler.post(() -> callback.onBatteryLevelReceived(batteryLevel));  // Return the battery level
                        }
                    } else {
                        gatt.close();
                        mainHandler.post(() -> callback.onBatteryLevelError());  // Failed to read characteristic
                    }
                }
            });
        } else {
            // For classic Bluetooth devices
            try {
                // getBatteryLevel is looked up by name at run time; any lookup or invoke failure,
                // and any exception it throws, becomes onBatteryLevelError.
                Method method = device.getClass().getMethod("getBatteryLevel");
                int batteryLevel = (int) method.invoke(device);
                callback.onBatteryLevelReceived(batteryLevel);  // Return battery level for classic devices
            } catch (Exception e) {
                callback.onBatteryLevelError();  // Failed to get battery level via reflection
            }
        }
    }

    /**
     * Refills the device list from the bonded set and then rebuilds the spinner; it is the step
     * the repeating rescan, the refresh icon, onResume and connects all run.
     */
    public void startSearching() {
        try {
            // The list is emptied and refreshed before the checks, so a disabled adapter or
            // missing permission leaves an empty list rather than stale rows.
            bluetoothModelList.clear();
            mAdapter.refresh();
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                Log.w("BlueToothDeviceActivity", "Bluetooth is disabled or not available");
                return;
            }

            // API 31+ needs BLUETOOTH_CONNECT to read bonded devices; API 23 to 30 checks fine
            // location; older releases need no runtime check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
                    Log.w("BlueToothDeviceActivity", "BLUETOOTH_CONNECT permission not granted");
                    return;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    Log.w("BlueToothDeviceActivity", "ACCESS_FINE_LOCATION permission not granted");
                    return;
                }
            }

            Set<BluetoothDevice> pairedDevicesSet = bluetoothAdapter.getBondedDevices();
            if (pairedDevicesSet != null && !pairedDevicesSet.isEmpty()) {
                for (BluetoothDevice device : pairedDevicesSet) {
                    BluetoothClass btClass = device.getBluetoothClass();
                    // Devices without a class, or with device class 0, are left out of the list,
                    // though populateSpinner still lists them.
                    if (btClass != null) {
                        int deviceClass = btClass.getDeviceClass();
                        if (deviceClass != 0) {
                            BluetoothModel model = new BluetoothModel(
                                    device.getName(),
                                    device.getAddress(),
                                    MiscUtil.INSTANCE.getIcon(deviceClass),
                                    device,
                                    device.getBondState(),
                                    device.getUuids()
                            );
                            bluetoothModelList.add(model);
                        }
                    }
                }

                // The list shows devices in reverse of the bonded set's iteration order, while the
                // spinner keeps the forward order.
                Collections.reverse(bluetoothModelList);
                mAdapter.refresh();
                txtNoPairedDeviceFound.setVisibility(View.GONE);
            } else {
                txtNoPairedDeviceFound.setVisibility(View.VISIBLE);
            }
            // Runs for an empty bonded set too, so the spinner then shows its no-devices row;
            // exceptions from here are logged by the catch below.
            populateSpinner();

        } catch (Exception e) {
            Log.e("BlueToothDeviceActivity", "Error in startSearching", e);
        }
    }
    /**
     * Offers to connect: Yes dismisses and calls connectA2dp for selectedDevice, No only
     * dismisses.
     */
    private void showDeviceNotConnectedDialog() {
        Dialog dialog = new Dialog(this, R.style.TransparentDialog);
        dialog.setContentView(R.layout.dialog_confirm_pair);

        // Initialize views
        TextView tvDialogMessage = dialog.findViewById(R.id.tvConfirmMessage);
        AppCompatImageView btnYes = dialog.findViewById(R.id.btnYes);
        AppCompatImageView btnNo = dialog.findViewById(R.id.btnNo);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);


        // Set dialog content
        tvTitle.setText("Device Not Connected");
        tvDialogMessage.setText("The Selected Device is not Currently Connected. Please Connect to Proceed.");

        // Set button click listeners
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                connectA2dp();
            }

        });

        btnNo.setOnClickListener(v -> dialog.dismiss());

        // Show the dialog
        dialog.show();

    }

    /**
     * Asks before disconnecting; only Yes reaches disconnectDevice, with the device passed in.
     */
    private void disconnectDialog(BluetoothDevice device) {
        // Create a custom dialog
        Dialog dialog = new Dialog(this, R.style.TransparentDialog);
        dialog.setContentView(R.layout.dialog_confirm_pair);

        // Initialize views
        TextView tvDialogMessage = dialog.findViewById(R.id.tvConfirmMessage);
        AppCompatImageView btnYes = dialog.findViewById(R.id.btnYes);
        AppCompatImageView btnNo = dialog.findViewById(R.id.btnNo);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);


        // Set dialog content
        tvTitle.setText("Confirmation !!!");
        tvDialogMessage.setText("Do You Want to Disconnect " + device.getName() + " Device?.");

        // Set button click listeners
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss the dialog
                dialog.dismiss();
                disconnectDevice(device);
            }
        });

        btnNo.setOnClickListener(v -> dialog.dismiss());

        // Show the dialog
        dialog.show();

    }

    /**
     * Holds the last Bluetooth dialog so the guard below can tell whether one is still showing.
     */
    private Dialog bluetoothServiceDialog;

    private void onBluetoothServiceDialog() {
        // onCreate and every onResume ask while Bluetooth is off: one dialog at a time.
        if (bluetoothServiceDialog != null && bluetoothServiceDialog.isShowing()) {
            return;
        }
        // Create and configure the dialog
        Dialog dialog = new Dialog(this, R.style.TransparentDialog);
        bluetoothServiceDialog = dialog;
        dialog.setContentView(R.layout.dialog_confirm_pair);

        // Initialize views
        TextView tvDialogMessage = dialog.findViewById(R.id.tvConfirmMessage);
        TextView tvDialogTitle = dialog.findViewById(R.id.tvTitle);
        AppCompatImageView btnYes = dialog.findViewById(R.id.btnYes);
        AppCompatImageView btnNo = dialog.findViewById(R.id.btnNo);


        tvDialogTitle.setText("Bluetooth Notification Service");
        tvDialogMessage.setText("Please enable the Bluetooth Notification Service switch to access connected devices.");

        // Set button click listeners
        btnYes.setOnClickListener(v -> {
            // The enable prompt is launched only when an adapter exists and is off; the dialog is
            // dismissed in every case.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (bluetoothAdapter != null) {
                if (!bluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    enableBtResult.launch(enableBtIntent);
                }
            }
            dialog.dismiss();
        });
        btnNo.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Shows the given message; both buttons only dismiss, and the dialog has no title set.
     */
    private void showBatteryErrorDialog(String errorMessage) {
        // Create and configure the dialog
        Dialog errorDialog = new Dialog(this, R.style.TransparentDialog);
        errorDialog.setContentView(R.layout.dialog_confirm_pair);

        // Initialize views
        TextView tvDialogMessage = errorDialog.findViewById(R.id.tvConfirmMessage);
        AppCompatImageView btnYes = errorDialog.findViewById(R.id.btnYes);
        AppCompatImageView btnNo = errorDialog.findViewById(R.id.btnNo);

        btnYes.setVisibility(View.VISIBLE);

        // Set dialog content
        tvDialogMessage.setText(errorMessage);

        // Set button click listeners
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorDialog.dismiss();
            }
        });

        btnNo.setOnClickListener(v -> {
            errorDialog.dismiss();
        });


        // Show the dialog
        errorDialog.show();
    }

    /**
     * Connects selectedDevice over the HEADSET profile in the background; it returns early with a
     * toast when no device is picked or it is already connected.
     */
    public void connectA2dp() {
        if (selectedDevice == null) {
            Toast.makeText(getApplicationContext(), "Please connect to any device", Toast.LENGTH_SHORT).show();
            return;
        }

        if (isConnected(selectedDevice)) {
            Toast.makeText(getApplicationContext(), "Already connected to this device", Toast.LENGTH_SHORT).show();
            return;
        }

        // Reset the HSP preference
        BluetoothSharedPrefsUtils.Companion.setBooleanPreference(getApplicationContext(), "hsp", false);

        // Initialize Bluetooth receiver
        initReceiver(false);

        // Execute the connection process asynchronously
        new AsyncTask<Void, Void, Boolean>() {
            // manageConnection runs off the main thread; onPostExecute then runs on the main
            // thread, where the views are changed.
            @Override
            protected Boolean doInBackground(Void... voids) {
                // Connect using the BluetoothConnectDisconnect helper class
                return new BluetoothConnectDisconnect(getApplicationContext()).manageConnection(BluetoothProfile.HEADSET, selectedDevice.getAddress());
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    new BluetoothConnectDisconnect(getApplicationContext()).completeConnection(BluetoothProfile.HEADSET, selectedDevice.getAddress());

                    disconnectLayout.setVisibility(View.VISIBLE);

                    Toast.makeText(getApplicationContext(), "Connected to A2DP Device", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Failed to connect to A2DP Device", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();

    }

    /**
     * Calls the device's isConnected method by reflection; any failure is rethrown as an unchecked
     * IllegalStateException, which callers do not catch.
     */
    public static boolean isConnected(BluetoothDevice selectedDevice) {
        Boolean connected;
        try {
            connected = (Boolean) selectedDevice.getClass().getMethod("isConnected").invoke(selectedDevice);

        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return connected;
    }


    /**
     * Stops SCO and the speakerphone while in communication mode, so the next SCO start begins
     * from a stopped link.
     */
    private void resetSco(AudioManager audioManager) {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(false);

    }

    /**
     * Rescans, then re-registers the receiver with the connection filter only, dropping the
     * battery-level filter.
     */
    @Override
    public void connects() {
        Log.e("TAG", "Connects: ");
        startSearching();
        initReceiver(false);

    }

    /**
     * This also runs right after onCreate, so on first start startSearching can run twice.
     * populateSpinner runs inside startSearching and once more here, even when Bluetooth is off,
     * but not on API 31+ without BLUETOOTH_CONNECT, which reading the bonded devices needs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!bluetoothAdapter.isEnabled()) {
            onBluetoothServiceDialog();
        } else {
            startSearching();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            populateSpinner();
        }
        // Only loads the native ad; no consent step runs here.
        AdMobConsent();

    }


    private void AdMobConsent() {
        LoadNativeAd();
    }


    private void LoadNativeAd() {
        RelativeLayout shimmerAdLayout = findViewById(R.id.ad_layout); // Parent layout
        FrameLayout nativeAdLayout = findViewById(R.id.native_ad_layout); // Fallback layout
        // Inflated without a parent; AdNetworkClass places it into the given layouts.
        NativeAdView nativeAdView = (NativeAdView) getLayoutInflater().inflate(R.layout.layout_native_ad, null); // Ad view for AdMob only

        AdNetworkClass.ShowNativeAd(this, nativeAdLayout, shimmerAdLayout, nativeAdView);
    }

    private void LoadInterstitialAd() {
        // Builds the interstitial manager with empty callbacks; onBackPressed uses it to show the
        // ad.
        interstitialAdManager = new MyInterstitialAdsManager(this) {
            @Override
            public void onSuccessInterstitialAd() {

            }

            @Override
            public void onFailedInterstitialAd() {

            }
        };
}

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the native ad while the activity is in the background.
        AdNetworkClass.PauseNativeAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdNetworkClass.DestroyNativeAd();
        // Pending rescans are dropped first, so no startSearching runs against a destroyed
        // activity.
        batteryUpdateHandler.removeCallbacksAndMessages(null);
        if (broadcastReceiver != null) {
            try {
                unregisterReceiver(broadcastReceiver);
            } catch (IllegalArgumentException e) {
                // Receiver was not registered, just log it
                Log.w("onDestroy", "BroadcastReceiver was not registered.");
            }

        }
        // The GATT client is static and so may belong to a read started by another instance; it is
        // closed only when a device was selected here.
        if (selectedDevice != null && bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }


    @Override
    public void onBackPressed() {
        // HomeScreenActivity is started before the ad is shown; super.onBackPressed then finishes
        // this activity, and the zero transition turns off its animation.
        startActivity(new Intent(this, HomeScreenActivity.class));

        if (interstitialAdManager != null) {
                interstitialAdManager.ShowInterstitialAd(this); // Show the ad
        } else {
            startActivity(new Intent(this, HomeScreenActivity.class));
        }

        super.onBackPressed();
        overridePendingTransition(0, 0);

    }


    /**
     * Sets the open-ad flag in eu_consent_Helper, then finishes with no transition animation.
     */
    private void BackScreen() {
        eu_consent_Helper.is_show_open_ad = true;
        finish();
        overridePendingTransition(0, 0);

    }

    /**
     * Same schedule as the success path of updateBatteryLevel: clear pending runs, first rescan
     * after 1000 ms, then every 5000 ms.
     */
    @Override
    public void updatePb() {

        batteryUpdateHandler.removeCallbacksAndMessages(null); // Remove pending callbacks
        Runnable updateTask = new Runnable() {
            @Override
            public void run() {
                startSearching();
                batteryUpdateHandler.postDelayed(this, 5000);
            }
        };
        batteryUpdateHandler.postDelayed(updateTask, BATTERY_UPDATE_DELAY_MS);
    }
}
