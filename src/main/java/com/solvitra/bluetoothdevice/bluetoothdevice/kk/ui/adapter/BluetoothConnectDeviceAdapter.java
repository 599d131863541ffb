/*
 * Binds a list of paired Bluetooth devices into rows that show connection status, battery level
 * and actions to unpair, connect or disconnect, or open a battery detail screen. Each bind
 * rebuilds the shared connected list from profile queries and bonded devices, and the click
 * handlers read that list to pick connect or disconnect. Battery values come back through
 * BatteryLevelCallback from BluetoothDeviceActivity.getBattery_level and are written straight into
 * the holder's views. After a connection change the adapter calls receiverlistener.connects() and
 * notifyDataSetChanged(), so every row is bound again with fresh state. deviceList belongs to the
 * caller and is edited in place when a device is unpaired.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.adapter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.solvitra.bluetoothdevice.batterylevel.kk.R;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.BluetoothConnection.BluetoothConnectDisconnect;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.BluetoothConnection.BluetoothReceiverListener;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity.BluetoothDeviceActivity;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity.DeviceBatteryInfoActivity;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity.HistoryActivity;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity.HomeScreenActivity;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.model.BluetoothModel;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils.BatteryLevelCallback;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothConnectDeviceAdapter extends RecyclerView.Adapter<BluetoothConnectDeviceAdapter.ToDoViewHolder> {

    /**
     * Set by getConnectedDevices to the first entry of connected; an empty refresh leaves the
     * previous value in place.
     */
    BluetoothDevice device;
    UUID UUID_RFCOMM_GENERIC =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Rebuilt by getConnectedDevices and read by the toggle and item-click handlers. The A2DP and
     * GATT results are appended without a duplicate check, so a device can appear twice;
     * contains() still works for the lookups here.
     */
    List<BluetoothDevice> connected =
            new ArrayList<BluetoothDevice>();
    /**
     * Receives connects() after each connect or disconnect attempt, and three seconds after a
     * successful progress-bar tap.
     */
    final BluetoothReceiverListener receiverlistener;
    /**
     * Held by reference, not copied, so removals in disconnectBond also change the caller's list
     * and getItemCount.
     */
    private final List<BluetoothModel> deviceList;
    public final Context context;

    public BluetoothConnectDeviceAdapter(Context context, List<BluetoothModel> deviceList, BluetoothReceiverListener receiverlistener) {
        this.deviceList = deviceList;
        this.context = context;
        this.receiverlistener = receiverlistener;
    }

    /**
     * Full rebind; each visible row then runs getConnectedDevices and the battery queries again.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ToDoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ToDoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_connect_device, parent, false));
    }

    int colordark;

    @SuppressLint("MissingPermission")
    @Override
    public void onBindViewHolder(ToDoViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // Runs once per bound row, so the connected list reflects the moment of binding. The click
        // handlers read it later, when it may no longer match the live state.
        getConnectedDevices();
        final BluetoothModel bluetoothModel = deviceList.get(position);
        colordark = Color.BLACK;
        BluetoothDevice bluetoothDevice = deviceList.get(position).getBluetoothDevice();
        // Connected rows get a blue icon tint; other rows clear it, since a recycled holder may
        // still carry it.
        if (bluetoothDevice != null && HomeScreenActivity.Companion.isConnected(bluetoothDevice)) {
            holder.tvConnectStatus.setText("Connected");
            holder.bluetoothDeviceType.setImageTintList(ColorStateList.valueOf(Color.BLUE));
        } else {
            holder.tvConnectStatus.setText("Not Connected");
            holder.bluetoothDeviceType.setImageTintList(null);
        }
        // This is the first of three battery queries for the row. The two later ones write the
        // same views, so whichever callback arrives last decides the text. For example, a level of
        // -1 is shown as "-1 %" here and as "N/A" by the second query.
        if (bluetoothDevice != null) {
            updateBatteryLevel(holder, bluetoothDevice);
        } else {
            // A row without a BluetoothDevice still reaches the later getBattery_level calls,
            // which receive null.
            holder.tvConnectStatus.setText("Not Connected");
        }
        holder.deviceName.setText(deviceList.get(position).getBluetoothName());
        holder.deviceMAC.setText(deviceList.get(position).getBluetoothDeviceMAC());
        holder.bluetoothDeviceType.setImageResource(bluetoothModel.getDeviceIcon());
        // These listeners capture the bind-time position and read deviceList at that index when
        // clicked.
        holder.tvUnpair.setOnClickListener(v -> onUnpairClick(position, v));
        // The status text changes at once, before the system reports the new state. The
        // notifyDataSetChanged below then rebinds the row, and the text is recomputed from
        // HomeScreenActivity.isConnected.
        holder.tvConnectStatus.setOnClickListener(v -> {
            BluetoothDevice selectedDevice = deviceList.get(position).getBluetoothDevice();
            if (selectedDevice != null) {
                boolean isConnected = connected.contains(selectedDevice);
                if (isConnected) {
                    disconnectDevice(selectedDevice);
                    holder.tvConnectStatus.setText("Not Connected");
                    holder.txtBattery.setText("NA");
                } else {
                    connectA2dp(selectedDevice);
                    holder.tvConnectStatus.setText("Connected");
                }
                notifyDataSetChanged(); // Refresh RecyclerView
                receiverlistener.connects();
            } else {
                // With no BluetoothDevice to act on, the system Bluetooth settings screen opens.
                context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            }
        });
        // Opens the detail screen only for a connected device, after reading its battery level.
        // The error path shows a dialog and still launches the screen with -1 as the level.
        holder.change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothDevice bluetoothDevice = bluetoothModel.getBluetoothDevice();
                if (HomeScreenActivity.Companion.isConnected(bluetoothDevice)) {
                    BluetoothDeviceActivity.getBattery_level(bluetoothDevice, new BatteryLevelCallback() {
                        @Override
                        public void onBatteryLevelReceived(int batteryLevel) {
                            context.startActivity(new Intent(context, DeviceBatteryInfoActivity.class)
                                    .putExtra("device_name", bluetoothModel.getBluetoothName())
                                    .putExtra("device_address", bluetoothModel.getBluetoothDeviceMAC())
                                    .putExtra("ICON", bluetoothModel.getDeviceIcon())
                                    .putExtra("device_battery_level", batteryLevel));
                        }

                        @Override
                        public void onBatteryLevelError() {
                            showBatteryErrorDialog("Unable to retrieve battery level. Defaulting to -1.");
                            context.startActivity(new Intent(context, DeviceBatteryInfoActivity.class)
                                    .putExtra("device_name", bluetoothModel.getBluetoothName())
                                    .putExtra("device_address", bluetoothModel.getBluetoothDeviceMAC())
                                    .putExtra("ICON", bluetoothModel.getDeviceIcon())
                                    .putExtra("device_battery_level", -1));
                        }
                    });
                } else {
                    showDeviceNotConnectedDialog();
                }
            }

            // Reuses the pairing-confirm layout with the No button hidden, so Yes is the only way
            // to dismiss it from its own controls.
            private void showDeviceNotConnectedDialog() {
                Dialog dialog = new Dialog(context, R.style.TransparentDialog);
                dialog.setContentView(R.layout.dialog_confirm_pair);
                TextView tvConfirmMessage = dialog.findViewById(R.id.tvConfirmMessage);
                AppCompatImageView btnYes = dialog.findViewById(R.id.btnYes);
                AppCompatImageView btnNo = dialog.findViewById(R.id.btnNo);
                TextView tvTitle = dialog.findViewById(R.id.tvTitle);
                btnNo.setVisibility(View.GONE);
                tvTitle.setText("Device Not Connected");
                tvConfirmMessage.setText("The Selected Device is not Currently Connected. Please Connect to Proceed.");
                btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }

            // Only the message and close button are set up; the title view is left as the layout
            // provides it.
            private void showBatteryErrorDialog(String message) {
                Dialog errorDialog = new Dialog(context, R.style.TransparentDialog);
                errorDialog.setContentView(R.layout.dialog_confirm_pair);
                TextView txtMsg = errorDialog.findViewById(R.id.tvConfirmMessage);
                AppCompatImageView closeButton = errorDialog.findViewById(R.id.btnYes);
                closeButton.setVisibility(View.VISIBLE);
                txtMsg.setText(message);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        errorDialog.dismiss();
                    }
                });
                errorDialog.show();
            }
        });

        // The pattern "0.#" drops a zero fraction. Because batteryLevel is an int, 85 formats as
        // "85", and the text becomes "85 %".
        final DecimalFormat decimalFormat = new DecimalFormat("0.#");
        BluetoothDeviceActivity.getBattery_level(deviceList.get(position).getBluetoothDevice(), new BatteryLevelCallback() {
            @Override
            public void onBatteryLevelReceived(int batteryLevel) {
                holder.txtBattery.setVisibility(View.VISIBLE);
                // -1 is taken as "level not available" and shown as "N/A". A callback error shows
                // "NA" instead.
                if (batteryLevel == -1) {
                    holder.txtBattery.setText("N/A");
                } else {
                    holder.txtBattery.setText(decimalFormat.format(batteryLevel) + " %");
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.txtBattery.setTextColor(context.getColor(R.color.colorGreyText));
                }
            }
            @Override
            public void onBatteryLevelError() {
                holder.txtBattery.setText("NA");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.txtBattery.setTextColor(context.getColor(R.color.colorGreyText));
                }
            }
        });

        // A separate query that drives only the progress bar; an error resets it to 0.
        BluetoothDeviceActivity.getBattery_level(deviceList.get(position).getBluetoothDevice(), new BatteryLevelCallback() {
            @Override
            public void onBatteryLevelReceived(int batteryLevel) {
                holder.pb.setProgress(batteryLevel);
            }
            @Override
            public void onBatteryLevelError() {
                holder.pb.setProgress(0);
            }
        });

        holder.pb.setOnClickListener(v -> onPbClick(position, v));
    }

    /**
     * Writes the raw level with " %" and sets the same value on the progress bar. It adds no -1
     * handling of its own, so it depends on the later queries in onBindViewHolder to replace that
     * text.
     */
    private void updateBatteryLevel(final ToDoViewHolder holder, BluetoothDevice device) {
        BluetoothDeviceActivity.getBattery_level(device, new BatteryLevelCallback() {
            @Override
            public void onBatteryLevelReceived(int batteryLevel) {
                holder.txtBattery.setText(batteryLevel + " %");
                holder.pb.setProgress(batteryLevel);
            }
            @Override
            public void onBatteryLevelError() {
                holder.txtBattery.setText("NA");
                holder.pb.setProgress(0);
            }
        });
    }

    /**
     * Shows a Yes/No confirmation for the row at the bind-time position. Yes unpairs and removes
     * the row, and No only closes the dialog.
     */
    public void onUnpairClick(int position, View v) {
        final Dialog dialog = new Dialog(context, R.style.TransparentDialog);
        dialog.setContentView(R.layout.dialog_confirm_pair);
        TextView tvConfirmMessage = dialog.findViewById(R.id.tvConfirmMessage);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        AppCompatImageView btnYes = dialog.findViewById(R.id.btnYes);
        AppCompatImageView btnNo = dialog.findViewById(R.id.btnNo);
        tvTitle.setText("Unpair Device");
        tvConfirmMessage.setText("Are you sure you want to unpair?");
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnectBond(deviceList.get(position).getBluetoothDevice(), position);
                dialog.dismiss();
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @SuppressLint("MissingPermission")
    private void disconnectBond(BluetoothDevice bluetoothDevice, int position) {
        try {
            // removeBond is looked up and called by reflection. If the lookup or the call throws,
            // control jumps to the catch, so the history entry and the row removal are skipped.
            bluetoothDevice.getClass().getMethod("removeBond").invoke(bluetoothDevice);
            HistoryActivity.Companion.recordUnpairedDevice(context, bluetoothDevice);

            // The row is removed only after invoke returns, so a failed unpair leaves the list
            // unchanged. deviceList is the caller's list, so the removal is visible there too.
            deviceList.remove(position);
            // notifyItemRemoved runs the remove animation. The full notifyDataSetChanged that
            // follows rebinds the remaining rows, so their listeners capture their new positions
            // and not the shifted old ones.
            notifyItemRemoved(position);
            notifyDataSetChanged();

            Log.d("BluetoothDeviceAdapter", "Device unpaired and removed from the list: " + bluetoothDevice.getName());

        } catch (Exception e) {
            Log.e("BluetoothDeviceAdapter", "Error unpairing device: " + e.getMessage(), e);
        }
    }

    /**
     * Same toggle as the status-text listener, reached through a position. The connect path
     * returns early because connectA2dp already notifies the listener and refreshes. The
     * disconnect and settings paths fall through to the shared notify below.
     */
    @SuppressLint("MissingPermission")
    public void onItemClick(int position, View v) {
        // A connected device goes down the disconnect path, any other is connected.
        if (connected.contains(deviceList.get(position).getBluetoothDevice())) {
            disconnectDevice(deviceList.get(position).getBluetoothDevice());
        } else {
            BluetoothDevice selectedDevice = deviceList.get(position).getBluetoothDevice();
            if (selectedDevice != null) {
                connectA2dp(selectedDevice);
                return;
            } else {
                context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            }
        }
        receiverlistener.connects();
        notifyDataSetChanged();
    }

    /**
     * Passes the battery level already stored in the model, without querying the device.
     */
    public void onChangeClick(BluetoothModel model, View v) {
        context.startActivity(new Intent(context, DeviceBatteryInfoActivity.class)
                .putExtra("device_name", model.getBluetoothName())
                .putExtra("device_address", model.getBluetoothDeviceMAC())
                .putExtra("ICON", model.getDeviceIcon())
                .putExtra("device_battery_level", model.getBattery_level()));
    }

    /**
     * A level of -1 shows a toast. Any other level schedules onClick on the main looper after 3000
     * ms, which calls receiverlistener.connects().
     */
    public void onPbClick(int position, View v) {
        BluetoothDeviceActivity.getBattery_level(deviceList.get(position).getBluetoothDevice(), new BatteryLevelCallback() {
            @Override
            public void onBatteryLevelReceived(int batteryLevel) {
                if (batteryLevel == -1) {
                    Toast.makeText(context, "Battery service not supported", Toast.LENGTH_SHORT).show();
                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> onClick(), 3000);
                }
            }

            @Override
            public void onBatteryLevelError() {
                Toast.makeText(context, "Failed to retrieve battery level", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onClick() {
        receiverlistener.connects();
    }

    /**
     * Notifies the listener first, then hands the device address to a new
     * BluetoothConnectDisconnect. It calls manageConnection and then completeConnection, both with
     * the HEADSET profile.
     */
    public void connectA2dp(BluetoothDevice bluetoothDevice) {
        receiverlistener.connects();
        final BluetoothConnectDisconnect connectDisconnect = new BluetoothConnectDisconnect(context);
        connectDisconnect.manageConnection(BluetoothProfile.HEADSET, bluetoothDevice.getAddress());
        connectDisconnect.completeConnection(BluetoothProfile.HEADSET, bluetoothDevice.getAddress());
        notifyDataSetChanged();
    }

    /**
     * Refreshes connected first. The profile calls run when any device is connected, not only when
     * this one is. They pass A2DP and then HEADSET to manageConnection for this device's address.
     */
    public void disconnectDevice(BluetoothDevice bluetoothDevice) {
        getConnectedDevices();
        if (connected.size() > 0) {
            final BluetoothConnectDisconnect connectDisconnect = new BluetoothConnectDisconnect(context);
            connectDisconnect.manageConnection(BluetoothProfile.A2DP, bluetoothDevice.getAddress());
            connectDisconnect.manageConnection(BluetoothProfile.HEADSET, bluetoothDevice.getAddress());
        }
        notifyDataSetChanged();
    }

    public void getConnectedDevices() {
        // Rebuild from scratch so the list reflects only current connections
        connected.clear();
        // On API 31+ without BLUETOOTH_CONNECT both profile queries are skipped and only the
        // bonded-device check runs. Older releases have no such permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED) {

            BluetoothManager bluetoothManager = (BluetoothManager)
                    context.getSystemService(Context.BLUETOOTH_SERVICE);
            try {
                // An IllegalArgumentException from this query is caught here, so the GATT query
                // below still runs.
                List<BluetoothDevice> connectedA2dp = bluetoothManager.getConnectedDevices(BluetoothProfile.A2DP);

                if (connectedA2dp != null && !connectedA2dp.isEmpty()) {
                    connected.addAll(connectedA2dp);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            try {
                List<BluetoothDevice> connectedGatt =
                        bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);

                if (connectedGatt != null && !connectedGatt.isEmpty()) {
                    connected.addAll(connectedGatt);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // Bonded devices that HomeScreenActivity.isConnected reports as connected are added too.
        // The contains check keeps a device from being added a second time if a profile query
        // already listed it.
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter != null) {
            Set<BluetoothDevice> bondedDevices = defaultAdapter.getBondedDevices();
            for (BluetoothDevice device : bondedDevices) {

                if (HomeScreenActivity.Companion.isConnected(device) && !connected.contains(device)) {
                    connected.add(device);
                }
            }
        }
        // Runs even when the permission check skipped both profile queries, so device can come
        // from the bonded-device pass alone.
        if (!connected.isEmpty()) {
            device = connected.get(0);
        }
    }

    @Override
    public int getItemCount() {
        // Reads the shared list, so it drops by one right after disconnectBond removes a row.
        return deviceList.size();
    }

    /**
     * Looks up every row view once per inflated item layout. onBindViewHolder then only rewrites
     * the text, tints, progress and listeners on these cached references.
     */
    public static class ToDoViewHolder extends RecyclerView.ViewHolder {


        public final TextView tvConnectStatus;
        public final TextView deviceName;
        public final TextView deviceMAC;
        public final TextView tvUnpair;
        final ImageView bluetoothDeviceType;
        final ImageView change;
        final LottieAnimationView animation_view;
        final LottieAnimationView animation_view1;
        final RelativeLayout clickToConnect;
        final TextView txtBattery;
        final ProgressBar pb;

        public ToDoViewHolder(View itemView) {
            super(itemView);
            animation_view1 = itemView.findViewById(R.id.animation_view1);
            animation_view = itemView.findViewById(R.id.animation_view);
            deviceName = itemView.findViewById(R.id.deviceName);
            deviceMAC = itemView.findViewById(R.id.deviceMAC);
            tvConnectStatus = itemView.findViewById(R.id.tvConnectStatus);
            tvUnpair = itemView.findViewById(R.id.tvUnpair);
            txtBattery = itemView.findViewById(R.id.txtBattery);
            change = itemView.findViewById(R.id.change);
            bluetoothDeviceType = itemView.findViewById(R.id.bluetoothDeviceType);
            clickToConnect = itemView.findViewById(R.id.clickToConnect);
            pb = itemView.findViewById(R.id.pb);
        }
    }
}
