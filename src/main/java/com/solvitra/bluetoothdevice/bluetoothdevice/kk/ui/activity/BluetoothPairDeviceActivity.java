/*
 * Lists the phone's bonded Bluetooth devices and keeps that list current: on creation, on each
 * resume, on the refresh button, on listener callbacks and on a repeating timer. It also reacts to
 * headset connection broadcasts by adjusting audio routing. startSearching clears the shared
 * bluetoothModelList and checks the runtime permission for the SDK level;
 * getBondedDevicesAndPopulate then refills the list and asks the adapter to redraw. The static
 * getBattery_level reads one device's battery percentage, over GATT or through a reflective call,
 * and answers through a callback. Leaving the screen runs through an interstitial ad flow that
 * ends in BackScreen, while other buttons open system Bluetooth settings or the scan screen.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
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

import com.solvitra.bluetoothdevice.batterylevel.kk.R;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ACApplication;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.AdNetworkClass;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.MyInterstitialAdsManager;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.eu_consent_Helper;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.BluetoothConnection.BluetoothReceiverListener;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.adapter.BluetoothDeviceAdapter;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.model.BluetoothModel;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.service.BluetoothBatteryLevelService;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils.BatteryLevelCallback;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils.BluetoothSharedPrefsUtils;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils.MiscUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The activity passes itself to the adapter as its listener at construction, and connects and
 * updatePb implement that listener's callbacks.
 */
public class BluetoothPairDeviceActivity extends AppCompatActivity implements BluetoothReceiverListener {
    /**
     * Delay before the first search that updatePb schedules; later repeats use a fixed 5000 ms.
     */
    private static final long BATTERY_UPDATE_DELAY_MS = 1000;
    AppCompatImageView fab;
    BluetoothDeviceAdapter mAdapter;
    BluetoothAdapter bluetoothAdapter = null;
    /**
     * The list is passed to the adapter and is only edited in place (clear, add, reverse), each
     * edit followed by mAdapter.refresh(); being final, the reference itself is never swapped.
     */
    final List<BluetoothModel> bluetoothModelList = new ArrayList<>();
    RecyclerView rvPairedDevice;
    TextView txtNoPairedDeviceFound;
    /**
     * Device taken from headset broadcasts; it is replaced only when unset or when
     * HomeScreenActivity reports it as no longer connected.
     */
    BluetoothDevice device;
    BroadcastReceiver broadcastReceiver;
    MyInterstitialAdsManager interstitialAdManager;
    boolean isDarkmode;
    private ActivityResultLauncher<Intent> enableBtResult;
    /**
     * Runs on the main looper, so startSearching from updatePb touches views on the UI thread.
     */
    private Handler batteryUpdateHandler = new Handler(Looper.getMainLooper());
    private BroadcastReceiver bluetoothStateReceiver;

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // This sets the content view, so it has to run before any findViewById below; earlier
        // lookups would find no views.
        setTheme();

        LoadInterstitialAd();

        txtNoPairedDeviceFound = findViewById(R.id.txtNoPairedDeviceFound);
        // Cached adapter used by the enabled checks here and in onResume and by getBondedDevices.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        rvPairedDevice = findViewById(R.id.rvPairedDevice);
        mAdapter = new BluetoothDeviceAdapter(this, bluetoothModelList, this);
        rvPairedDevice.setLayoutManager(new LinearLayoutManager(this));
        rvPairedDevice.setItemAnimator(new DefaultItemAnimator());
        rvPairedDevice.setAdapter(mAdapter);

        // onResume runs right after onCreate and repeats this check, so on first start the list
        // loads twice; clearing in startSearching keeps that from duplicating rows.
        if (!bluetoothAdapter.isEnabled()) {
            onBluetoothServiceDialog();
        } else {
            startSearching();
        }

        // Receives the outcome of the system enable request launched from the dialog's yes button;
        // only a toast is shown, and the list reloads in onResume once this screen is back in
        // front.
        enableBtResult = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        Toast.makeText(this, "Bluetooth enabled successfully", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "Bluetooth not enabled", Toast.LENGTH_SHORT).show();
                    }
                });


        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                onBackClick(view);
            }
        });


        findViewById(R.id.iv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                onRefreshClick(view);
            }
        });


        findViewById(R.id.iv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                onSearchClick(view);
            }
        });


        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                onFabClick(view);
            }
        });

        // Registers the headset broadcast receiver; onDestroy unregisters it.
        initReceiver();

    }

    private void setTheme() {
        // The DARKMODE preference picks both style and layout; the later view lookups don't
        // branch, so both layouts need the same view IDs.
        boolean isDarkMode = ACApplication.getBoolean("DARKMODE", false);
        if (isDarkMode) {
            Log.d("SettingsActivity", "Applying Dark Theme");
            setTheme(R.style.NightMode);
            setContentView(R.layout.activity_bluetooth_pair_device_dark);
        } else {
            Log.d("SettingsActivity", "Applying Light Theme");
            setTheme(R.style.AppTheme_Light);
            setContentView(R.layout.activity_bluetooth_pair_device); // Load light theme layout
        }
    }

    private Dialog bluetoothServiceDialog;

    private void onBluetoothServiceDialog() {
        // onCreate and every onResume ask while Bluetooth is off: one dialog at a time.
        if (bluetoothServiceDialog != null && bluetoothServiceDialog.isShowing()) {
            return;
        }
        Dialog dialog = new Dialog(this, R.style.TransparentDialog);
        // Stored before show so the guard above sees this dialog on the next call.
        bluetoothServiceDialog = dialog;
        dialog.setContentView(R.layout.dialog_confirm_pair);

        TextView tvConfirmMessage = dialog.findViewById(R.id.tvConfirmMessage);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        AppCompatImageView btnYes = dialog.findViewById(R.id.btnYes);
        AppCompatImageView btnNo = dialog.findViewById(R.id.btnNo);
        tvTitle.setText("Bluetooth Notification Service");
        tvConfirmMessage.setText("Please enable the Bluetooth Notification Service switch to access connected devices.");

        btnYes.setOnClickListener(v -> {
            // The adapter is fetched again and checked, since Bluetooth may have been turned on
            // while the dialog was open; the dialog closes either way.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableBtResult.launch(enableBtIntent);
            }
            dialog.dismiss();
        });

        btnNo.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }


    public void onBackClick(View view) {
        onBackPressed();
    }

    public void onRefreshClick(View view) {
        startSearching();
    }

    public void onSearchClick(View view) {
        showBluetoothConfirmationDialog();
    }

    /**
     * Pairing happens in the system settings screen; when the user returns, onResume reloads the
     * bonded list.
     */
    private void showBluetoothConfirmationDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_user_settings, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.TransparentDialog);
        builder.setView(view);
        AlertDialog dialog = builder.create();

        AppCompatImageView btnOkay = view.findViewById(R.id.btnOkay);
        AppCompatImageView btnCancel = view.findViewById(R.id.btnCancel);

        btnOkay.setOnClickListener(v -> {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intent);
            dialog.dismiss();
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    public void onFabClick(View view) {
        // Opens the scan screen; nothing is passed back, and the list refreshes on resume.
        startActivity(new Intent(this, ScanDeviceActivity.class));
    }

    /**
     * Called from onCreate and from connects, so it first drops any earlier receiver to keep
     * exactly one registered; unregisterReceiver throws if the receiver is not registered, which
     * the empty catch absorbs.
     */
    private void initReceiver() {
        if (broadcastReceiver != null) {
            try {
                unregisterReceiver(broadcastReceiver);
            } catch (Exception ex) {
            }
            broadcastReceiver = null;
        }

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                    // The -1 default marks a missing extra, which is handled like a disconnect.
                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    BluetoothDevice changedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // A disconnect only redraws the rows; no audio settings change on this path.
                    if (state == -1 || state == BluetoothProfile.STATE_DISCONNECTED) {

                        mAdapter.refresh();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            boolean scoAudioDisconn = BluetoothSharedPrefsUtils.Companion.getBooleanPreference(
                                    BluetoothPairDeviceActivity.this.getApplicationContext(), "hsp", false);
                        }

                    } else {
                        // A device that is still connected is kept, so a second headset's events
                        // don't displace it.
                        if (device == null || !(HomeScreenActivity.Companion.isConnected(device))) {
                            device = changedDevice;
                        }
                        // While A2DP audio is on, SCO call audio is stopped so media stays on
                        // A2DP; the mode is then reset to normal for every connection state except
                        // disconnect.
                        if (mAudioManager.isBluetoothA2dpOn()) {
                            mAudioManager.stopBluetoothSco();
                            mAudioManager.setBluetoothScoOn(false);
                        }
                        mAudioManager.setMode(AudioManager.MODE_NORMAL);
                        mAudioManager.setBluetoothA2dpOn(true);
                        // Runs only on a full connect, not while connecting, and only from API 26
                        // on: the music stream is set to index 8 and the volume panel is shown.
                        if (state == BluetoothProfile.STATE_CONNECTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 8, AudioManager.FLAG_SHOW_UI);
                            // ADJUST_SAME leaves the level unchanged; with FLAG_SHOW_UI it only
                            // displays the volume panel again.
                            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                        }
                        mAdapter.refresh();
                    }
                }
            }
        };
        // Only headset connection changes reach the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Reports through callback on every path. LE devices are read over GATT in this order:
     * connect, discover services, read the Battery Level characteristic, close; every failure
     * closes too. Other device types use the reflective getBatteryLevel. GATT callbacks arrive on
     * a Bluetooth binder thread rather than the main thread, so the LE answer is posted to the
     * main looper.
     */
    public static void getBattery_level(BluetoothDevice device, BatteryLevelCallback callback) {
        // Only pure LE devices use GATT; classic, dual-mode and unknown types take the reflective
        // path below.
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
                // Each call gets its own callback object and handler, so concurrent reads for
                // different devices keep separate GATT sessions.
                private final Handler mainHandler = new Handler(Looper.getMainLooper());

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Log.d("BluetoothGatt", "Connected to GATT server. Discovering services...");
                        // The result arrives asynchronously in onServicesDiscovered.
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        Log.d("BluetoothGatt", "Disconnected from GATT server.");
                        // A drop before the read finishes ends the attempt, and the caller sees it
                        // as an error.
                        gatt.close();
                        mainHandler.post(() -> callback.onBatteryLevelError());
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // A missing service and a missing characteristic both lead to the error
                        // branch, since characteristic stays null in either case.
                        BluetoothGattService service = gatt.getService(BluetoothBatteryLevelService.BATTERY_SERVICE_UUID);
                        BluetoothGattCharacteristic characteristic = null;
                        if (service != null) {
                            characteristic = service.getCharacteristic(BluetoothBatteryLevelService.BATTERY_LEVEL_UUID);
                        }
                        if (characteristic != null) {
                            // The read is asynchronous; its value arrives in onCharacteristicRead.
                            gatt.readCharacteristic(characteristic);
                        } else {
                            Log.e("BluetoothGatt", "Battery level characteristic not found.");
                            gatt.close();
                            mainHandler.post(() -> callback.onBatteryLevelError());
                        }
                    } else {
                        Log.e("BluetoothGatt", "Service discovery failed, status: " + status);
                        gatt.close();
                        mainHandler.post(() -> callback.onBatteryLevelError());
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS && characteristic != null) {
                        // Only the battery level UUID is handled; a successful read of another
                        // characteristic gets neither a close nor a callback here.
                        if (characteristic.getUuid().equals(BluetoothBatteryLevelService.BATTERY_LEVEL_UUID)) {
                            // The first byte is read as unsigned 8-bit, so a byte of 0x4B gives 75
                            // and the range is 0 to 255.
                            int batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                            Log.d("BluetoothGatt", "Battery level: " + batteryLevel + "%");

                            gatt.close();

                            // Notify caller via callback
                            mainHandler.post(() -> callback.onBatteryLevelReceived(batteryLevel));
                        }
                    } else {
                        Log.e("BluetoothGatt", "Failed to read characteristic, status: " + status);
                        gatt.close();

                        // Notify error
                        mainHandler.post(() -> callback.onBatteryLevelError());
                    }
                }
            };

            // With a null context and autoConnect false, this makes one direct connection attempt;
            // everything after it happens in gattCallback.
            device.connectGatt(null, false, gattCallback);
        } else {

            try {
                // Looked up as a public method of the runtime class; if the method is absent,
                // access is refused or the call throws, control goes to the catch.
                Method method = device.getClass().getMethod("getBatteryLevel");
                int batteryLevel = (int) method.invoke(device);

                Log.d("BluetoothBatteryLevel", "Battery level of " + device.getName() + ": " + batteryLevel);

                // Unlike the LE path, this one reports synchronously on the caller's thread before
                // getBattery_level returns.
                callback.onBatteryLevelReceived(batteryLevel);
            } catch (Exception e) {
                Log.e("BluetoothBatteryLevel", "Error retrieving battery level: " + e.getMessage());

                callback.onBatteryLevelError();
            }
        }
    }


    public void startSearching() {
        try {
            // Clearing first keeps repeated refreshes from duplicating rows. When permission is
            // missing or nothing is bonded, the list stays empty until a later call succeeds.
            bluetoothModelList.clear();
            mAdapter.refresh();

            // From Android 12 on, reading bonded devices needs BLUETOOTH_CONNECT; older versions
            // check fine location instead. Request codes 1001 and 1002 tell the two requests
            // apart.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    getBondedDevicesAndPopulate();
                } else {
                    // The list fills on a later call, such as the onResume that follows the
                    // permission dialog closing.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                            1001);
                }
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    getBondedDevicesAndPopulate();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            1002);
                }
            }

        } catch (Exception e) {
            Log.e("Bluetooth", "Error retrieving paired devices", e);
        }
    }


    private void getBondedDevicesAndPopulate() {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        Log.d("Bluetooth", "Bonded devices size: " + pairedDevices.size());

        // The empty-text choice rests on the bonded set size, not on how many rows were added.
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                Log.d("Bluetooth", "Device: " + device.getName());
                BluetoothClass bluetoothClass = device.getBluetoothClass();
                // Devices without a Bluetooth class are skipped, so three bonded devices where one
                // lacks a class give two rows.
                if (bluetoothClass != null) {
                    int deviceClass = bluetoothClass.getDeviceClass();
                    bluetoothModelList.add(new BluetoothModel(
                            device.getName(),
                            device.getAddress(),
                            MiscUtil.INSTANCE.getIcon(deviceClass),
                            device,
                            device.getBondState(),
                            device.getUuids()
                    ));
                }
            }
            // Reverses the order in which the set was iterated; Set itself defines no order, so
            // the display order comes from the adapter's set implementation.
            Collections.reverse(bluetoothModelList);
            mAdapter.refresh();
            txtNoPairedDeviceFound.setVisibility(View.GONE);
        } else {
            txtNoPairedDeviceFound.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The toolbar up arrow goes through onBackPressed, so the ad flow applies.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home item finishes directly, without the interstitial flow.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Listener callback: reloads the bonded list and rebuilds the headset receiver.
     */
    @Override
    public void connects() {
        Log.e("TAG", "Connects: ");
        startSearching();
        initReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume checks again, so turning Bluetooth off elsewhere brings the dialog back on
        // return.
        if (!bluetoothAdapter.isEnabled()) {
            onBluetoothServiceDialog();
        } else {
            startSearching();
        }
        // Loads a banner into ad_layout on every resume.
        AdMobConsent();
    }

    private void AdMobConsent() {
        LoadBannerAd();
    }

    private void LoadBannerAd() {
        RelativeLayout adLay = findViewById(R.id.ad_layout);
        AdNetworkClass.ShowBannerAd(this, adLay);
    }

    private void LoadInterstitialAd() {
        // Both outcomes call BackScreen, so the screen closes whether the ad showed or failed.
        interstitialAdManager = new MyInterstitialAdsManager(this) {
            @Override
            public void onSuccessInterstitialAd() {
                BackScreen();
            }

            @Override
            public void onFailedInterstitialAd() {
                BackScreen();
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the updatePb loop; without this its Runnable would keep re-posting and holding
        // this activity.
        batteryUpdateHandler.removeCallbacksAndMessages(null);
        try {
            // The empty catch absorbs the exception when the receiver is not registered.
            unregisterReceiver(broadcastReceiver);
        } catch (Exception ex) {
        }
    }

    /**
     * With an ad manager present, the screen is closed through the ad flow, whose callbacks call
     * BackScreen once it ends; otherwise BackScreen finishes it directly. The zero transition
     * disables the exit animation.
     */
    @Override
    public void onBackPressed() {
        if (interstitialAdManager != null) {
            interstitialAdManager.ShowInterstitialAd(this);
        } else BackScreen();
        overridePendingTransition(0, 0);
    }

    private void BackScreen() {
        // Sets the shared static flag before finishing.
        eu_consent_Helper.is_show_open_ad = true;
        finish();
        // Repeats the zero transition so finish() also closes without an exit animation.
        overridePendingTransition(0, 0);
    }


    /**
     * removeCallbacksAndMessages(null) drops any earlier loop, so repeated calls keep a single
     * chain. The first search runs after BATTERY_UPDATE_DELAY_MS, then every 5000 ms. A call at
     * t=0 searches at 1 s, 6 s, 11 s and so on. The Runnable re-posts itself, so the chain only
     * stops when something clears this handler, as onDestroy does.
     */
    @Override
    public void updatePb() {
        batteryUpdateHandler.removeCallbacksAndMessages(null);

        batteryUpdateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startSearching();
                // Posting after startSearching returns makes each 5 s gap start from the end of a
                // search.
                batteryUpdateHandler.postDelayed(this, 5000);
            }
        }, BATTERY_UPDATE_DELAY_MS);
    }
}
