/*
 * Holds discovered Bluetooth devices for a RecyclerView, newest first, and maps each device's
 * Bluetooth class to an icon. addDevice skips any address already in the list, inserts at the top
 * and then tells both the RecyclerView and the listener. Removals by object or by address notify
 * only the RecyclerView, while clearDevices also calls the listener. A list passed to the
 * constructor is changed in place; otherwise a fresh empty list is used.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.adapter

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solvitra.bluetoothdevice.batterylevel.kk.R
import com.solvitra.bluetoothdevice.batterylevel.kk.databinding.ItemDeviceBinding
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.model.BluetoothDeviceModel

class ScanDeviceAdapter(
    private val deviceList: MutableList<BluetoothDeviceModel> = mutableListOf(),
    private val listener: DeviceActionListener
) : RecyclerView.Adapter<ScanDeviceAdapter.BluetoothDeviceViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): BluetoothDeviceViewHolder {
        val binding =
            ItemDeviceBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return BluetoothDeviceViewHolder(binding)
    }

    override fun onBindViewHolder(holder: BluetoothDeviceViewHolder, position: Int) {
        val device = deviceList[position]
        holder.binding.deviceName.text = device.deviceName ?: "Unknown Device"
        holder.binding.deviceAddress.text = device.deviceAddress

        // Set device type icon
        val iconResId = getDeviceTypeIcon(device.bluetoothDevice)
        holder.binding.deviceIcon.setImageResource(iconResId)


        // Rebound on every bind so that a recycled row pairs the device it now shows.
        holder.binding.btnPair.setOnClickListener {
            listener.onDevicePairClicked(device)
        }
    }

    override fun getItemCount(): Int = deviceList.size

    /**
     * Address is the identity: if an entry with address "X" is present, a second add with "X" does
     * nothing and onDeviceAdded is not called.
     */
    fun addDevice(device: BluetoothDeviceModel) {
        if (deviceList.none { it.deviceAddress == device.deviceAddress }) {
            // Index 0 keeps the newest device on top, and notifyItemInserted(0) shifts the
            // existing rows instead of rebinding all of them.
            deviceList.add(0, device)
            notifyItemInserted(0)
            listener.onDeviceAdded(device)
        }
    }

    /**
     * A null device or a null bluetoothClass falls back to the earbuds image.
     */
    private fun getDeviceTypeIcon(device: BluetoothDevice?): Int {
        val deviceClass = device?.bluetoothClass ?: return R.drawable.earbuds_img

        val majorClass = deviceClass.majorDeviceClass // Get major device class
        val fullClass = deviceClass.deviceClass // Get full device class

        // The major class picks the category, and only AUDIO_VIDEO looks at the full class:
        // headphones map to headphone_img, while an unlisted audio subtype maps to
        // bluetooth_recorder_icn.
        return when (majorClass) {
            BluetoothClass.Device.Major.COMPUTER -> R.drawable.laptop_img
            BluetoothClass.Device.Major.PHONE -> R.drawable.phone_img
            BluetoothClass.Device.Major.AUDIO_VIDEO -> when (fullClass) {
                BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES -> R.drawable.headphone_img
                BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE -> R.drawable.speaker_img
                BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER -> R.drawable.bluetooth_recorder_icn
                BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET -> R.drawable.earbuds_img
                BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY -> R.drawable.game_img
                else -> R.drawable.bluetooth_recorder_icn
            }

            BluetoothClass.Device.Major.UNCATEGORIZED -> R.drawable.unknown_device
            else -> R.drawable.earbuds_img
        }
    }

    // Remove device
    fun removeDevice(device: BluetoothDeviceModel) {
        // Matching uses the model's equals, and a device that is not found is ignored.
        val position = deviceList.indexOf(device)
        if (position >= 0) {
            deviceList.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    // Remove device by address
    fun removeDeviceByAddress(deviceAddress: String) {
        // Removes only the first match, and addDevice never adds a second entry with the same
        // address.
        val position = deviceList.indexOfFirst { it.deviceAddress == deviceAddress }
        if (position >= 0) {
            deviceList.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clearDevices() {
        deviceList.clear()
        // Every row goes at once, so a full data-set change is reported instead of per-item
        // removals.
        notifyDataSetChanged()
        listener.onDevicesCleared()
    }

    inner class BluetoothDeviceViewHolder(val binding: ItemDeviceBinding) :
        RecyclerView.ViewHolder(binding.root)


    interface DeviceActionListener {
        fun onDeviceAdded(device: BluetoothDeviceModel)
        fun onDevicePairClicked(device: BluetoothDeviceModel)
        fun onDevicesCleared()
    }
}
