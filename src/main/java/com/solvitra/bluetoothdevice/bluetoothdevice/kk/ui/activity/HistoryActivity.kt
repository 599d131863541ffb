/*
 * Keeps and shows a history of unpaired Bluetooth devices, letting the user delete one record or
 * all of them, with banner and interstitial ads on the screen. The history is a JSON list under
 * the key UnpairedDevicesHistory in the AppPreferences shared preferences. recordUnpairedDevice in
 * the companion adds to it, and this screen reads and rewrites it with Gson. onCreate must run
 * setTheme before init, because init looks up views in the layout that setTheme inflates.
 * loadUnpairedDevices runs last, setting sharedPreferences and replacing the adapter, and leaving
 * the screen goes through the interstitial manager.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity

import android.app.Dialog
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solvitra.bluetoothdevice.batterylevel.kk.R
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ACApplication
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.AdNetworkClass
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.MyInterstitialAdsManager
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.eu_consent_Helper
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.adapter.HistoryAdapter
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.model.UnpairedDeviceModel

class HistoryActivity : AppCompatActivity(), HistoryAdapter.OnHistoryItemCLickListener {

    private var ivBack: AppCompatImageView? = null
    private var btnDeleteAll: AppCompatButton? = null
    private var rvDevices: RecyclerView? = null
    private var tvNoDevices: TextView? = null
    /**
     * Built again on each loadUnpairedDevices call, using the list read at that moment.
     */
    private lateinit var adapter: HistoryAdapter
    /**
     * Starts empty so init can build an adapter before preferences are read; loading and deleting
     * replace it rather than change it in place.
     */
    private var unpairedDeviceList: List<UnpairedDeviceModel> = emptyList()
    /**
     * Assigned only in loadUnpairedDevices, so both delete paths depend on the load that onCreate
     * runs first.
     */
    private lateinit var sharedPreferences: SharedPreferences
    var interstitialAdManager: MyInterstitialAdsManager? = null

    private var isDarkMode = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before init, since it inflates either the dark or the light layout that every
        // findViewById in init searches.
        setTheme()
        LoadInterstitialAd()
        init()
        loadUnpairedDevices()
    }

    /**
     * Reads the DARKMODE flag through ACApplication and applies the matching style and layout;
     * init then looks up the same view ids in whichever layout was chosen.
     */
    private fun setTheme() {
        isDarkMode = ACApplication.getBoolean("DARKMODE", false)
        if (isDarkMode) {
            Log.d("SettingsActivity", "Applying Dark Theme")
            setTheme(R.style.NightMode)
            setContentView(R.layout.activity_history_dark)
        } else {
            Log.d("SettingsActivity", "Applying Light Theme")
            setTheme(R.style.AppTheme_Light)
            setContentView(R.layout.activity_history)
        }
    }

    private fun init() {
        ivBack = findViewById(R.id.ivBack)
        btnDeleteAll = findViewById(R.id.btnDeleteAll)
        rvDevices = findViewById(R.id.rvDevices)
        tvNoDevices = findViewById(R.id.tvNoDevices)
        ivBack?.setOnClickListener {
            onBackPressed()
        }
        rvDevices?.layoutManager = LinearLayoutManager(this)
        // This first adapter shows the empty starting list; loadUnpairedDevices replaces it right
        // after in onCreate.
        adapter = HistoryAdapter(unpairedDeviceList, this)
        rvDevices?.adapter = adapter
        btnDeleteAll?.setOnClickListener {
            onDeleteAllDevicesDialog()
        }
    }
    /**
     * The TypeToken keeps the element type so Gson can rebuild a List of UnpairedDeviceModel; with
     * no stored value the list is empty. Also reruns after a single confirmed delete to rebuild
     * the list from preferences.
     */
    private fun loadUnpairedDevices() {
        sharedPreferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val json = sharedPreferences.getString("UnpairedDevicesHistory", null)

        unpairedDeviceList = if (json != null) {
            val type = object : TypeToken<List<UnpairedDeviceModel>>() {}.type
            Gson().fromJson(json, type)
        } else {
            emptyList()
        }

        // Initialize the adapter with the loaded list
        adapter = HistoryAdapter(unpairedDeviceList, this)
        rvDevices?.adapter = adapter

        // Update visibility of the "No Devices" message and RecyclerView
        if (unpairedDeviceList.isEmpty()) {
            tvNoDevices?.visibility = TextView.VISIBLE
            btnDeleteAll?.visibility = View.GONE
            rvDevices?.visibility = RecyclerView.GONE
        } else {
            tvNoDevices?.visibility = TextView.GONE
            rvDevices?.visibility = RecyclerView.VISIBLE
            btnDeleteAll?.visibility = View.VISIBLE
        }
    }


    /**
     * Reuses the pairing confirmation layout with its own message; on Yes the record is removed,
     * the dialog closed, and the list reloaded so a fresh adapter is built from the stored data.
     */
    private fun onHistoryDeleteDialog(device: UnpairedDeviceModel) {
        val dialog = Dialog(this, R.style.TransparentDialog)
        dialog.setContentView(R.layout.dialog_confirm_pair)
        val tvMessage = dialog.findViewById<TextView>(R.id.tvConfirmMessage)
        val btnYes = dialog.findViewById<AppCompatImageView>(R.id.btnYes)
        val btnNo = dialog.findViewById<AppCompatImageView>(R.id.btnNo)

        tvMessage.text = "Do you want to delete this record?"

        btnYes.setOnClickListener {
            deleteDeviceFromHistory(device)
            dialog.dismiss()
            loadUnpairedDevices()
        }

        btnNo.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Matches by address, not object identity, and removes only the first match: deleting address
     * X from [A(X), B(Y), C(X)] removes index 0 and leaves [B, C]. With no match, nothing is
     * written.
     */
    private fun deleteDeviceFromHistory(device: UnpairedDeviceModel) {
        // Find the index of the item to be deleted
        val index = unpairedDeviceList.indexOfFirst { it.address == device.address }

        if (index != -1) {
            // Create a mutable copy of the list
            val updatedList = unpairedDeviceList.toMutableList()

            // Remove the device from the mutable list
            updatedList.removeAt(index)

            // Update SharedPreferences with the updated list
            val editor = sharedPreferences.edit()
            editor.putString("UnpairedDevicesHistory", Gson().toJson(updatedList))
            // apply writes to disk in the background, but it updates the in-memory preferences at
            // once, so the reload after the dialog already reads the shortened list.
            editor.apply()
             unpairedDeviceList = updatedList
            adapter.notifyDataSetChanged()

            // Unlike updateNoDevicesMessageVisibility, this block does not change btnDeleteAll;
            // the reload that follows a confirmed single delete sets it.
            if (unpairedDeviceList.isEmpty()) {
                tvNoDevices?.visibility = View.VISIBLE
                rvDevices?.visibility = View.GONE
            } else {
                tvNoDevices?.visibility = View.GONE
                rvDevices?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Same dialog as the single delete, but Yes does not reload from preferences; deleteAllDevices
     * sets the list and views itself.
     */
    private fun onDeleteAllDevicesDialog() {
        val dialog = Dialog(this, R.style.TransparentDialog)
        dialog.setContentView(R.layout.dialog_confirm_pair)
        val tvMessage = dialog.findViewById<TextView>(R.id.tvConfirmMessage)
        val btnYes = dialog.findViewById<AppCompatImageView>(R.id.btnYes)
        val btnNo = dialog.findViewById<AppCompatImageView>(R.id.btnNo)
        tvMessage.text = "Do you want to delete all records?"
        btnYes.setOnClickListener {
            deleteAllDevices()
            dialog.dismiss()
        }
        btnNo.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }
    /**
     * Keeps the empty message, the list and the delete-all button in step with whether
     * unpairedDeviceList has entries.
     */
    private fun updateNoDevicesMessageVisibility() {
        if (unpairedDeviceList.isEmpty()) {
            tvNoDevices?.visibility = View.VISIBLE
            rvDevices?.visibility = View.GONE
            btnDeleteAll?.visibility = View.GONE
        } else {
            tvNoDevices?.visibility = View.GONE
            rvDevices?.visibility = View.VISIBLE
            btnDeleteAll?.visibility = View.VISIBLE
        }
    }
    private fun deleteAllDevices() {
        unpairedDeviceList = emptyList()
        val editor = sharedPreferences.edit()
        // Stores an empty JSON array instead of removing the key, so the next load decodes an
        // empty list instead of taking the null branch.
        editor.putString("UnpairedDevicesHistory", Gson().toJson(unpairedDeviceList))
        editor.apply()
        adapter.notifyDataSetChanged()
        updateNoDevicesMessageVisibility()
    }

    override fun onHistoryDeleteClick(device: UnpairedDeviceModel) {
        onHistoryDeleteDialog(device)
    }

    /**
     * The banner is requested on every resume, so coming back to this screen asks for it again.
     */
    override fun onResume() {
        super.onResume()
        AdMobConsent()
    }

    private fun AdMobConsent() {
        LoadBannerAd()
    }

    private fun LoadBannerAd() {
        // ad_layout is declared non-null, so whichever layout setTheme inflated must hold this id,
        // or this assignment throws.
        val ad_layout: RelativeLayout = findViewById(R.id.ad_layout)
        AdNetworkClass.ShowBannerAd(this, ad_layout)
    }

    private fun LoadInterstitialAd() {
        // Leaving the screen happens once the ad flow ends, whether the ad was shown or not.
        interstitialAdManager = object : MyInterstitialAdsManager(this) {
            // Both callbacks close the screen, so a back press always ends in BackScreen once the
            // manager reports either outcome.
            public override fun onSuccessInterstitialAd() {
                BackScreen()
            }

            public override fun onFailedInterstitialAd() {
                BackScreen()
            }
        }
    }
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // With a manager, the ad flow decides when the screen closes; without one it closes at
        // once. The transition override below runs in both cases.
        if (interstitialAdManager != null) {
            interstitialAdManager!!.ShowInterstitialAd(this)
        } else BackScreen()
        overridePendingTransition(0, 0)
    }
    internal fun BackScreen() {
        eu_consent_Helper.is_show_open_ad = true
        finish()
        overridePendingTransition(0, 0)
    }

    companion object {
        /**
         * Adds a device the app has just unpaired to the history this screen lists.
         */
        fun recordUnpairedDevice(context: Context, device: BluetoothDevice) {
            // Reads, appends to and rewrites the whole list on each call, so records build up in
            // call order with no duplicate check; recording the same address twice gives two
            // records.
            val sharedPreferences = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
            val json = sharedPreferences.getString("UnpairedDevicesHistory", null)
            val type = object : TypeToken<MutableList<UnpairedDeviceModel>>() {}.type
            val history: MutableList<UnpairedDeviceModel> = if (json != null) Gson().fromJson(json, type) else mutableListOf()
            // A null device name is stored as Unknown Device, and the timestamp is milliseconds
            // since the epoch at the time of recording.
            history.add(UnpairedDeviceModel(device.name ?: "Unknown Device", device.address, System.currentTimeMillis()))
            sharedPreferences.edit().putString("UnpairedDevicesHistory", Gson().toJson(history)).apply()
        }
    }
}
