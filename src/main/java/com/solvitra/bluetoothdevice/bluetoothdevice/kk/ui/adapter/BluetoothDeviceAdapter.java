/*
 * Backs a RecyclerView that lists Bluetooth devices from a caller-supplied list of BluetoothModel
 * rows. Each bind rebuilds the shared `connected` list from the system and sets the status text
 * from HomeScreenActivity.isConnected. It also requests battery levels through
 * BluetoothPairDeviceActivity.getBattery_level, whose callbacks fill the row's text and progress
 * bar. Row clicks connect or disconnect through BluetoothConnectDisconnect, open a battery detail
 * screen, or unpair after a confirmation dialog. Unpairing removes the bond, records it in history
 * and removes the row from the caller's list. The listener gets updatePb on each bind and connects
 * after connection actions.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.adapter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity.BluetoothPairDeviceActivity;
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

public class BluetoothDeviceAdapter extends RecyclerView.Adapter<BluetoothDeviceAdapter.ToDoViewHolder> {

    /**
     * Used for dialogs, system services and starting activities; onPbClick casts it to Activity,
     * so that path requires an Activity context.
     */
    public final Context context;
    int colordark;
    /**
     * The caller's list is stored as given, so rows removed by disconnectBond are removed from the
     * caller's list too.
     */
    private final List<BluetoothModel> deviceList;
    UUID UUID_RFCOMM_GENERIC = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Set by getConnectedDevices to the first entry of `connected`; when that list comes back
     * empty the previous value stays.
     */
    BluetoothDevice device;
    /**
     * Rebuilt on every bind and before each disconnect; the status click handler checks membership
     * here to choose between disconnecting and connecting.
     */
    List<BluetoothDevice> connected = new ArrayList<>();
    /**
     * Receives updatePb once per bind and connects after connect, disconnect and progress-bar
     * actions.
     */
    final BluetoothReceiverListener receiverlistener;

    public BluetoothDeviceAdapter(Context context, List<BluetoothModel> deviceList, BluetoothReceiverListener listener) {
        this.deviceList = deviceList;
        this.context = context;
        this.receiverlistener = listener;
    }

    /**
     * A full rebind repeats, for every visible row, the connected-device query and the battery
     * requests that each bind makes.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ToDoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_pair_device_list, parent, false);
        return new ToDoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ToDoViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // Rebuilding here makes `connected` reflect the system at bind time, which the status
        // click handler relies on.
        getConnectedDevices();
        BluetoothModel model = deviceList.get(position);
        colordark = Color.BLACK;

        // Handle device connectivity status
        BluetoothDevice bluetoothDevice = deviceList.get(position).getBluetoothDevice();
        // A model without a device shows "Not Connected" and gets no battery request from
        // updateBatteryLevel.
        if (bluetoothDevice != null) {
            // The status text follows isConnected, while the click handler below picks its action
            // from membership in `connected`.
            if (HomeScreenActivity.Companion.isConnected(bluetoothDevice)) {
                holder.tvConnectStatus.setText("Device Connected");
                receiverlistener.updatePb();
                updateBatteryLevel(holder, bluetoothDevice);
            } else {
                holder.tvConnectStatus.setText("Not Connected");
                receiverlistener.updatePb();
                updateBatteryLevel(holder, bluetoothDevice);
            }
            updateBatteryLevel(holder, bluetoothDevice);
        } else {
            holder.tvConnectStatus.setText("Not Connected");
            receiverlistener.updatePb();
        }



        holder.deviceName.setText(deviceList.get(position).getBluetoothName());
        holder.deviceMAC.setText(deviceList.get(position).getBluetoothDeviceMAC());
        // The model supplies a drawable resource id for the device-type icon.
        holder.bluetoothDeviceType.setImageResource(model.getDeviceIcon());


        // A removal shifts the rows below it without rebinding them, so the handlers read the
        // row's current position rather than the one it was bound at, and check it against the
        // current list size before indexing.
        holder.tvUnpair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUnpairClick(holder.getBindingAdapterPosition(), view);
            }
        });

        holder.tvConnectStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getBindingAdapterPosition();
                // Ensure position is within the bounds of deviceList
                if (position >= 0 && position < deviceList.size()) {
                    BluetoothDevice bluetoothDevice = deviceList.get(position).getBluetoothDevice();
                    if (bluetoothDevice != null) {
                        // Membership from the last bind decides the action: a listed device is
                        // disconnected, any other device is connected.
                        if (connected.contains(bluetoothDevice)) {
                            disconnectDevice(bluetoothDevice);
                            holder.tvConnectStatus.setText("Not Connected");
                            updateBatteryLevel(holder, bluetoothDevice);
                        } else {
                            connectA2dp(bluetoothDevice);
                            // This text is set before any connection is confirmed;
                            // notifyItemChanged below rebinds the row, and the bind sets the text
                            // again from isConnected.
                            holder.tvConnectStatus.setText("Connected");
                            // The 500 ms delay gives the new connection time before the battery
                            // query; Handler() binds to the calling thread's looper, which is the
                            // main thread for a click.
                            new Handler().postDelayed(() -> {
                                updateBatteryLevel(holder, bluetoothDevice);
                            }, 500);
                        }
                        notifyItemChanged(position);
                        receiverlistener.connects();
                    } else {
                        // A row with no device sends the user to the system Bluetooth settings
                        // screen.
                        context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                    }
                }
            }
        });

        holder.change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the model captured at bind time, not the row's current position.
                BluetoothDevice device = model.getBluetoothDevice();
                if (HomeScreenActivity.Companion.isConnected(device)) {
                    // The detail screen opens only for a connected device, with name, address,
                    // icon and the fetched level passed as extras.
                    BluetoothPairDeviceActivity.getBattery_level(device, new BatteryLevelCallback() {
                        @Override
                        public void onBatteryLevelReceived(int batteryLevel) {
                            context.startActivity(new Intent(context, DeviceBatteryInfoActivity.class)
                                    .putExtra("device_name", model.getBluetoothName())
                                    .putExtra("device_address", model.getBluetoothDeviceMAC())
                                    .putExtra("ICON", model.getDeviceIcon())
                                    .putExtra("device_battery_level", batteryLevel));
                        }

                        @Override
                        public void onBatteryLevelError() {
                            // Show simple error dialog
                            showBatteryErrorDialog("Unable to retrieve battery level. Defaulting to -1.");

                            // After the error dialog the detail screen still opens, with -1 as the
                            // battery level.
                            context.startActivity(new Intent(context, DeviceBatteryInfoActivity.class)
                                    .putExtra("device_name", model.getBluetoothName())
                                    .putExtra("device_address", model.getBluetoothDeviceMAC())
                                    .putExtra("ICON", model.getDeviceIcon())
                                    .putExtra("device_battery_level", -1));
                        }
                    });
                } else {
                    showDeviceNotConnectedDialog();
                }
            }

            // Reuses the pair-confirmation layout with the No button hidden, so Yes only
            // dismisses.
            private void showDeviceNotConnectedDialog() {
                Dialog dialog = new Dialog(context, R.style.TransparentDialog);
                dialog.setContentView(R.layout.dialog_confirm_pair);

                TextView tvConfirmMessage = dialog.findViewById(R.id.tvConfirmMessage);
                AppCompatImageView btnYes = dialog.findViewById(R.id.btnYes);
                AppCompatImageView btnNo = dialog.findViewById(R.id.btnNo);
                TextView tvTitle = dialog.findViewById(R.id.tvTitle);

                // Hide "No" button and modify the dialog
                btnNo.setVisibility(View.GONE);
                tvTitle.setText("Device Not Connected");
                tvConfirmMessage.setText("The Selected Device is not Currently Connected. Please Connect to Proceed.");

                // Set the Yes button to simply dismiss the dialog
                btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }

            // The title view keeps whatever text the layout defines; only the message is set and
            // Yes is forced visible.
            private void showBatteryErrorDialog(String message) {
                Dialog dialog = new Dialog(context, R.style.TransparentDialog);
                dialog.setContentView(R.layout.dialog_confirm_pair);

                TextView tvConfirmMessage = dialog.findViewById(R.id.tvConfirmMessage);
                AppCompatImageView btnYes = dialog.findViewById(R.id.btnYes);

                // Ensure "Yes" button is visible
                btnYes.setVisibility(View.VISIBLE);

                tvConfirmMessage.setText(message);

                // Close the dialog when "Yes" is clicked
                btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });





        // The pattern "0.#" prints an int as plain digits, for example 85 becomes "85".
        final DecimalFormat df = new DecimalFormat("0.#");

        // This request fills the text label: a level of -1 shows "N/A", 85 shows "85 %", and an
        // error shows "NA". These callbacks write to the holder directly, while updateBatteryLevel
        // posts its writes through itemView.
        BluetoothPairDeviceActivity.getBattery_level(deviceList.get(position).getBluetoothDevice(), new BatteryLevelCallback() {
            @Override
            public void onBatteryLevelReceived(int batteryLevel) {
                holder.txtBattery.setVisibility(View.VISIBLE);

                if (batteryLevel == -1) {
                    holder.txtBattery.setText("N/A");
                } else {
                    holder.txtBattery.setText(df.format(batteryLevel) + " %");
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




        // A second request for the same device drives the progress bar, with 0 on error.
        BluetoothPairDeviceActivity.getBattery_level(deviceList.get(position).getBluetoothDevice(), new BatteryLevelCallback() {
            @Override
            public void onBatteryLevelReceived(int batteryLevel) {
                holder.pb.setProgress(batteryLevel);

            }

            @Override
            public void onBatteryLevelError() {
                holder.pb.setProgress(0);

            }
        });


        holder.pb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPbClick(holder.getBindingAdapterPosition(),view);
            }
        });


    }


    /**
     * A null or disconnected device gets "NA" and progress 0 with no query. Otherwise the battery
     * query's result is posted to the row view, so the UI writes run on the main thread whichever
     * thread the callback uses.
     */
    private void updateBatteryLevel(ToDoViewHolder holder, BluetoothDevice device) {
        Log.d("BatteryUpdate", "Starting updateBatteryLevel()");

        if (device == null) {
            Log.e("BatteryUpdate", "Device is null, cannot update battery level");
            holder.txtBattery.setText("NA");
            holder.pb.setProgress(0);
            return;
        }

        boolean isConnected = HomeScreenActivity.Companion.isConnected(device);
        Log.d("BatteryUpdate", "Device " + device.getName() + " (" + device.getAddress() + ") - Connected: " + isConnected);

        if (!isConnected) {
            Log.w("BatteryUpdate", "Device not connected, setting battery to NA");
            holder.txtBattery.setText("NA");
            holder.pb.setProgress(0);
            return;
        }

        Log.d("BatteryUpdate", "Requesting battery level for " + device.getName());
        
        BluetoothPairDeviceActivity.getBattery_level(device, new BatteryLevelCallback() {
            @Override
            public void onBatteryLevelReceived(int battery_level) {
                Log.d("BatteryUpdate", "Received battery level: " + battery_level + "% for " + device.getName());
                // Post to UI thread
                holder.itemView.post(() -> {
                    Log.d("BatteryUpdate", "Updating UI with battery level: " + battery_level + "%");
                    // The raw value is shown and mirrored on the bar, for example 70 gives "70 %"
                    // and progress 70.
                    holder.txtBattery.setText(battery_level + " %");
                    holder.pb.setProgress(battery_level);
                });
            }

            @Override
            public void onBatteryLevelError() {
                Log.e("BatteryUpdate", "Failed to get battery level for " + device.getName());
                // Post to UI thread
                holder.itemView.post(() -> {
                    Log.d("BatteryUpdate", "Setting battery to NA due to error");
                    holder.txtBattery.setText("NA");
                    holder.pb.setProgress(0);
                });
            }
        });
    }





    /**
     * The position is captured at click time. Yes checks it again, since the list can shrink while
     * the dialog is open.
     */
    public void onUnpairClick(int position, View view) {
        Dialog dialog = new Dialog(context, R.style.TransparentDialog);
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
                if (position >= 0 && position < deviceList.size()) {
                    BluetoothDevice bluetoothDevice = deviceList.get(position).getBluetoothDevice();
                    disconnectBond(bluetoothDevice, position);
                    dialog.dismiss();
                } else {
                    // Log the invalid index and handle appropriately
                    Log.e("BluetoothDeviceAdapter", "Invalid index: " + position + ", list size: " + deviceList.size());
                    dialog.dismiss();
                }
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

    /**
     * The bond is removed before the history record and the row removal. If removeBond or anything
     * after it throws, the exception is logged and the steps after the throw do not run.
     */
    private void disconnectBond(BluetoothDevice device, int position) {
        try {
            // Ensure position is within bounds
            if (position >= 0 && position < deviceList.size()) {
                // removeBond is looked up and invoked by reflection on the device object;
                // reflective failures land in the catch below.
                device.getClass().getMethod("removeBond").invoke(device);
                HistoryActivity.Companion.recordUnpairedDevice(context, device);

                // Remove the device from the list
                deviceList.remove(position);
                notifyItemRemoved(position);
                Log.d("BluetoothDeviceAdapter", "Device unpaired and removed from the list: " + device.getName());
            } else {
                Log.e("BluetoothDeviceAdapter", "Invalid index: " + position);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("BluetoothDeviceAdapter", "Error unpairing device: " + e.getMessage(), e);
        }
    }



    /**
     * If the clicked device is connected, this disconnects it. Otherwise it connects the
     * clicked device and returns early, skipping the listener call and full refresh at the end. A
     * row without a device opens Bluetooth settings instead.
     */
    public void onItemClick(int position, View view) {
        // No bounds check is made here, so callers must pass a valid position.
        if (connected.contains(deviceList.get(position).getBluetoothDevice())) {
            disconnectDevice(deviceList.get(position).getBluetoothDevice());
        } else {
            if (deviceList.get(position).getBluetoothDevice() != null) {
                connectA2dp(deviceList.get(position).getBluetoothDevice());
                return;
            } else {
                context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            }
        }
        receiverlistener.connects();
        notifyDataSetChanged();
    }

    /**
     * Opens the detail screen with the battery level stored on the model, without querying the
     * device.
     */
    public void onChangeClick(BluetoothModel model, View view) {

        context.startActivity(new Intent(context, DeviceBatteryInfoActivity.class)
                .putExtra("device_name", model.getBluetoothName())
                .putExtra("device_address", model.getBluetoothDeviceMAC())
                .putExtra("ICON", model.getDeviceIcon())
                .putExtra("device_battery_level", model.getBattery_level()));


    }

    /**
     * Queries the battery first. A level of -1 shows a toast. Any other level calls onClick after
     * 1000 ms on the main looper, and an error shows a toast.
     */
    public void onPbClick(int position, View view) {
        // Ensure position is valid
        if (position >= 0 && position < deviceList.size()) {
            BluetoothDevice bluetoothDevice = deviceList.get(position).getBluetoothDevice();

            // Pass a BatteryLevelCallback to handle the result
            BluetoothPairDeviceActivity.getBattery_level(bluetoothDevice, new BatteryLevelCallback() {
                @Override
                public void onBatteryLevelReceived(int battery_level) {
                    if (battery_level == -1) {
                        // Battery service not supported (battery level is -1)
                        Toast.makeText(context, "Battery service not supported", Toast.LENGTH_SHORT).show();
                    } else {
                        // Delay the onClick action by 1 second (1000ms)
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Skip if the activity is finishing
                                if (context != null && !((Activity) context).isFinishing()) {
                                    onClick();
                                }
                            }
                        }, 1000); // 1-second delay
                    }
                }

                @Override
                public void onBatteryLevelError() {
                    // Handle battery level retrieval error
                    Toast.makeText(context, "Failed to retrieve battery level", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Handle invalid index case (position out of bounds)
            Toast.makeText(context, "Invalid device index", Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Forwards to the listener's connects.
     */
    public void onClick() {
        receiverlistener.connects();
    }

    /**
     * Notifies the listener first, then calls manageConnection and then completeConnection for the
     * HEADSET profile on the device address, and finally rebinds every row.
     */
    public void connectA2dp(BluetoothDevice bluetoothDevice) {
        receiverlistener.connects();
        BluetoothConnectDisconnect bluetoothConnectDisconnect = new BluetoothConnectDisconnect(context);
        bluetoothConnectDisconnect.manageConnection(BluetoothProfile.HEADSET, bluetoothDevice.getAddress());
        bluetoothConnectDisconnect.completeConnection(BluetoothProfile.HEADSET, bluetoothDevice.getAddress());
        notifyDataSetChanged();
    }


    /**
     * Rebuilds `connected` first. The A2DP and HEADSET manageConnection calls run only when at
     * least one device is connected anywhere, not only this one, and the full rebind runs either
     * way.
     */
    public void disconnectDevice(BluetoothDevice bluetoothDevice) {

        getConnectedDevices();
        if (connected.size() > 0) {
            BluetoothConnectDisconnect bluetoothConnectDisconnect = new BluetoothConnectDisconnect(context);

            bluetoothConnectDisconnect.manageConnection(BluetoothProfile.A2DP, bluetoothDevice.getAddress());
            bluetoothConnectDisconnect.manageConnection(BluetoothProfile.HEADSET, bluetoothDevice.getAddress());
        }
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return deviceList.size();
    }

    /**
     * Empties `connected`, then fills it from the A2DP and GATT profile queries and from bonded
     * devices that isConnected reports. Only the bonded pass skips devices already in the list.
     * Each profile query catches IllegalArgumentException on its own, so a rejected profile does
     * not stop the other query.
     */
    public void getConnectedDevices() {
        // Clearing first keeps devices found by an earlier call from carrying over.
        connected.clear();
        // Check Bluetooth permission (API 31+ only; older releases have none)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            try {
                List<BluetoothDevice> connectedDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.A2DP);
                if (connectedDevices != null && !connectedDevices.isEmpty()) {
                    connected.addAll(connectedDevices);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            try {
                List<BluetoothDevice> connectedDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
                if (connectedDevices != null && !connectedDevices.isEmpty()) {
                    connected.addAll(connectedDevices);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("BluetoothDeviceAdapter", "BLUETOOTH_CONNECT permission not granted");
        }

        // The bonded pass runs even when the first permission check failed, and it checks the
        // permission again on API 31 and later.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    addBondedDevices(bluetoothAdapter);
                } else {
                    Log.e("BluetoothError", "Permission BLUETOOTH_CONNECT is not granted");
                }
            } else {
                addBondedDevices(bluetoothAdapter);
            }
        }
        if (!connected.isEmpty()) {
            device = connected.get(0);
        }
    }

    /**
     * Adds each bonded device that isConnected reports, skipping any already found by the profile
     * queries.
     */
    private void addBondedDevices(BluetoothAdapter bluetoothAdapter) {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        for (BluetoothDevice bluetoothDevice : pairedDevices) {
            if (HomeScreenActivity.Companion.isConnected(bluetoothDevice) &&
                    !connected.contains(bluetoothDevice)) {
                connected.add(bluetoothDevice);
            }
        }
    }


    /**
     * Holds the row's views, looked up once when the holder is created so binds do not repeat
     * findViewById.
     */
    public static class ToDoViewHolder extends RecyclerView.ViewHolder {
        public final TextView deviceName,deviceMAC,tvConnectStatus;
        public final AppCompatImageView tvUnpair;
        final TextView txtBattery;
        final RelativeLayout clickToConnect;
        final ImageView change, bluetoothDeviceType;
        final  LottieAnimationView animation_view1;

        final  LottieAnimationView animation_view;

        final  ProgressBar pb;
       ImageView ivBattery;

        public ToDoViewHolder(View view) {
            super(view);
             animation_view1 = view.findViewById(R.id.animation_view1);
             animation_view = view.findViewById(R.id.animation_view);
            deviceName = view.findViewById(R.id.deviceName);
            deviceMAC = view.findViewById(R.id.deviceMAC);
            tvConnectStatus = view.findViewById(R.id.tvConnectStatus);
            tvUnpair = view.findViewById(R.id.tvUnpair);
            txtBattery = view.findViewById(R.id.txtBattery);
            change = view.findViewById(R.id.change);
            bluetoothDeviceType = view.findViewById(R.id.bluetoothDeviceType);
            clickToConnect = view.findViewById(R.id.clickToConnect);
            pb = view.findViewById(R.id.pb);
            ivBattery = view.findViewById(R.id.ivBattery);



        }
    }
}
