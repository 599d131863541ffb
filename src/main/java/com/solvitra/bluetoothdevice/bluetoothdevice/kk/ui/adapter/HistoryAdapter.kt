/*
 * Shows a fixed list of unpaired-device records in a RecyclerView, one row per record with its
 * name, address and formatted time. Delete taps only go to the listener, and the adapter never
 * changes the list itself.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solvitra.bluetoothdevice.batterylevel.kk.databinding.HistoryListItemBinding
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.model.UnpairedDeviceModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HistoryAdapter(
    private val devices: List<UnpairedDeviceModel>,
    private val listener: OnHistoryItemCLickListener
) : RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>() {

    inner class HistoryViewHolder(val binding: HistoryListItemBinding) :
        RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val binding =
            HistoryListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return HistoryViewHolder(binding)
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        val device = devices[position]
        // A null name shows as "Unknown Device".
        holder.binding.deviceName.text = device.name ?: "Unknown Device"
        holder.binding.deviceAddress.text = device.address

        // Date(long) reads unpairedAt as epoch milliseconds, and the result is formatted in the
        // default locale and time zone with a new formatter on each bind.
        val formattedDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            .format(Date(device.unpairedAt))
        holder.binding.tvTimestamp.text = formattedDate

        // Set on every bind so that a recycled row reports the device it now shows.
        holder.binding.btnDelete.setOnClickListener {
            listener.onHistoryDeleteClick(device)
        }

    }

    override fun getItemCount(): Int = devices.size

    interface OnHistoryItemCLickListener {
        fun onHistoryDeleteClick(device: UnpairedDeviceModel)
    }
}
