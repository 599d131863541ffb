/*
 * Shows one Bluetooth device's name, address, icon and battery level, all taken from the launching
 * intent, and plots that level on a line chart that scrolls as time passes. onCreate fixes the
 * order of setup: pick the theme and layout, bind the views and read the extras, build the empty
 * chart, start a main-thread Handler loop that adds a point every two seconds, then wire and
 * restore six toggle buttons. The toggles store a notify threshold under the key NOTIFY through
 * ACApplication, and the same key is read back to check one of them. onDestroy ends the loop, and
 * onResume shows a banner ad.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity

import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ToggleButton

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.solvitra.bluetoothdevice.batterylevel.kk.R
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ACApplication
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.AdNetworkClass

class DeviceBatteryInfoActivity : AppCompatActivity() {

    private var deviceName: String = ""
    private var deviceAddress: String = ""
    /**
     * Read once from the intent extra. The monitoring loop samples it on every tick, so any change
     * to it shows up on the next point.
     */
    private var deviceBatteryLevel: Int = 0
    private var icon : Int = 0
    private var isDarkMode: Boolean = false
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var ivBack: AppCompatImageView
    private lateinit var tvDeviceName: TextView
    private lateinit var tvDeviceAddress: TextView
    private lateinit var ivDeviceIcon: AppCompatImageView
    private lateinit var rbNone :ToggleButton
    private lateinit var rbTen:ToggleButton
    private lateinit var rbTwenty:ToggleButton
    private lateinit var rbThirty:ToggleButton
    private lateinit var rbFourty:ToggleButton
    private lateinit var rbFifty:ToggleButton
    private lateinit var tvBatteryLevel: TextView
    private lateinit var batteryGraph: LineChart
    private val handler = Handler()
    /**
     * Seconds since monitoring began, used as the x value of each point. Each tick adds 2 before
     * plotting, so the first point sits at 2, not 0.
     */
    private var elapsedTime = 0f
    private var isBatteryDecreasing = true
    /**
     * The monitoring runnable checks this before doing anything. Once it is false, the runnable
     * neither draws nor reposts itself.
     */
    private var isMonitoringBattery = false
    private lateinit var lineChart: LineChart

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before init(). It calls setContentView, and every findViewById in init() looks
        // up views in the layout it picks.
        setTheme()
        sharedPreferences = getSharedPreferences("DeviceBatteryPrefs", MODE_PRIVATE)
        init()
        setupBatteryGraph()
        // The runnable is posted, not run here, so its first tick comes after onCreate returns and
        // the chart data already exists.
        startBatteryMonitoring()
        setupRadioButtonListener()
        // Runs after the listeners are attached. Setting isChecked in code fires no click
        // listener, so restoring a choice does not save it again.
        loadSavedRadioButtonSelections()
    }

    private fun setTheme() {

        isDarkMode = ACApplication.getBoolean("DARKMODE", false)

        // setTheme is called before setContentView so the chosen style applies to the inflated
        // layout. The dark and light screens use different layout files, and both must hold the
        // same view ids.
        if (isDarkMode) {
            Log.d("SettingsActivity", "Applying Dark Theme")
            setTheme(R.style.NightMode)
            setContentView(R.layout.activity_devvice_battery_info_dark)
        } else {
            Log.d("SettingsActivity", "Applying Light Theme")
            setTheme(R.style.AppTheme_Light)
            setContentView(R.layout.activity_device_battery_info)
        }
    }


    private fun init() {
        ivBack = findViewById(R.id.ivBack)
        tvDeviceName = findViewById(R.id.tvDeviceName)
        tvDeviceAddress = findViewById(R.id.tvDeviceAddress)
        ivDeviceIcon = findViewById(R.id.ivDeviceIcon)
        rbNone = findViewById(R.id.rbNone)
        rbTen= findViewById(R.id.rbTen)
        rbTwenty = findViewById(R.id.rbTwenty)
        rbThirty= findViewById(R.id.rbThirty)
        rbFourty = findViewById(R.id.rbFourty)
        rbFifty = findViewById(R.id.rbFifty)
        tvBatteryLevel = findViewById(R.id.tvBatteryLevel)
        batteryGraph = findViewById(R.id.batteryGraph)


        ivBack.setOnClickListener {
            finish()
        }

        // Each extra is applied only when present. An absent extra leaves the field at its default
        // and the layout's own text or image unchanged.
        if (intent.hasExtra("device_name")) {
            deviceName = intent.getStringExtra("device_name").toString()
            tvDeviceName.text = deviceName
        }
        if (intent.hasExtra("device_address")) {
            deviceAddress = intent.getStringExtra("device_address").toString()
            tvDeviceAddress.text = deviceAddress
        }
        if (intent.hasExtra("device_battery_level")) {
            // The -1 default applies only if the key exists but holds no int. It would then show
            // as -1% and be plotted as it is.
            deviceBatteryLevel = intent.getIntExtra("device_battery_level", -1)
            tvBatteryLevel.text = "$deviceBatteryLevel%"
            Log.e("deviceBatteryLevel", "Battery Level: $deviceBatteryLevel")
        }
        if (intent.hasExtra("ICON")) {
            icon = intent.getIntExtra("ICON", -1)
            ivDeviceIcon.setImageResource(icon)
        }

        Log.d(
            "DeviceBatteryInfoActivity",
            "Device Name: $deviceName, Device Address: $deviceAddress"
        )

    }

    private fun setupRadioButtonListener() {

        // Every toggle follows the same pattern: a click that leaves it checked clears the other
        // five and saves its value. A click on the toggle that is already on turns it off, the
        // check fails, and the stored value stays unchanged.
        rbNone.setOnClickListener {
            if (rbNone.isChecked) {
                rbTen.isChecked = false
                rbTwenty.isChecked = false
                rbThirty.isChecked = false
                rbFourty.isChecked = false
                rbFifty.isChecked = false
                ACApplication.getInstance().saveString("NOTIFY", "NONE")
            }
        }

        rbTen.setOnClickListener {
            if (rbTen.isChecked) {
                rbNone.isChecked = false
                rbTwenty.isChecked = false
                rbThirty.isChecked = false
                rbFourty.isChecked = false
                rbFifty.isChecked = false
                ACApplication.getInstance().saveString("NOTIFY", "10")
            }
        }

        rbTwenty.setOnClickListener {
            if (rbTwenty.isChecked) {
                rbNone.isChecked = false
                rbTen.isChecked = false
                rbThirty.isChecked = false
                rbFourty.isChecked = false
                rbFifty.isChecked = false
                ACApplication.getInstance().saveString("NOTIFY", "20")
            }
        }

        rbThirty.setOnClickListener {
            if (rbThirty.isChecked) {
                rbNone.isChecked = false
                rbTen.isChecked = false
                rbTwenty.isChecked = false
                rbFourty.isChecked = false
                rbFifty.isChecked = false
                ACApplication.getInstance().saveString("NOTIFY", "30")
            }
        }

        rbFourty.setOnClickListener {
            if (rbFourty.isChecked) {
                rbNone.isChecked = false
                rbTen.isChecked = false
                rbTwenty.isChecked = false
                rbThirty.isChecked = false
                rbFifty.isChecked = false
                ACApplication.getInstance().saveString("NOTIFY", "40")
            }
        }

        rbFifty.setOnClickListener {
            if (rbFifty.isChecked) {
                rbNone.isChecked = false
                rbTen.isChecked = false
                rbTwenty.isChecked = false
                rbThirty.isChecked = false
                rbFourty.isChecked = false
                ACApplication.getInstance().saveString("NOTIFY", "50")
            }
        }
    }

    private fun loadSavedRadioButtonSelections() {
        // Any stored value other than the six listed matches no branch, leaving every toggle as
        // the layout sets it.
        val savedNotify = ACApplication.getInstance().getString("NOTIFY","")

        when(savedNotify){
            "10"-> rbTen.isChecked = true
            "20"-> rbTwenty.isChecked = true
            "30"-> rbThirty.isChecked = true
            "40"-> rbFourty.isChecked = true
            "50"-> rbFifty.isChecked = true
            "NONE"-> rbNone.isChecked = true

        }
    }

    private fun setupBatteryGraph() {
        val entries = ArrayList<Entry>()

        // Starts with an empty list. updateBatteryGraph later fetches this set as index 0 and
        // appends to it.
        val dataSet = LineDataSet(entries, "Battery Level")
        dataSet.color = Color.BLUE
        dataSet.setDrawCircles(false)
        dataSet.setDrawValues(false)
        dataSet.mode = LineDataSet.Mode.CUBIC_BEZIER
        dataSet.lineWidth = 2f
        dataSet.setDrawFilled(false)

        batteryGraph.data = LineData(dataSet)
        batteryGraph.description.apply {
            text = "Battery Level Over Time"
            textColor = Color.DKGRAY
        }
        batteryGraph.xAxis.apply {
            // X values are elapsed seconds, so labels read as hours, minutes and seconds; for
            // example, 125 becomes 00:02:05.
            valueFormatter = object : ValueFormatter() {
                // The window reaches below 0 in the first minute; no time is shown there.
                override fun getFormattedValue(value: Float): String {
                    return if (value < 0f) "" else formatTime(value.toInt())
                }
            }
            textColor = Color.RED
            // Keeps the gap between axis labels at one second or more when the user zooms in.
            granularity = 1f
        }
        batteryGraph.axisLeft.textColor = Color.DKGRAY
        batteryGraph.axisRight.isEnabled = false
        batteryGraph.setTouchEnabled(true)
        batteryGraph.isDragEnabled = true
        batteryGraph.setScaleEnabled(true)
        // The first window spans 0 to 60 s. After the first tick, updateBatteryGraph replaces both
        // bounds with a window that ends at the newest point.
        batteryGraph.xAxis.axisMinimum = 0f
        batteryGraph.xAxis.axisMaximum = 60f
        batteryGraph.invalidate()
    }



    private fun updateBatteryGraph(newBatteryLevel: Int, elapsedTime: Float) {
        val entry = Entry(elapsedTime, newBatteryLevel.toFloat())
        val data = batteryGraph.data
        // The data is set in setupBatteryGraph. If it is null, the new point is not stored
        // anywhere.
        if (data != null) {
            val set = data.getDataSetByIndex(0) as LineDataSet
            set.addEntry(entry)

            // Caps the set at 1000 points by dropping the oldest. At one point per 2 s, that is
            // about 2000 s of history, over 33 minutes, that the user can drag back to.
            if (set.entryCount > 1000) {
                set.removeFirst()
            }

            // Adjust the visible range of the x-axis to show the latest data
            batteryGraph.xAxis.axisMinimum = elapsedTime - 60f
            // For the first minute the minimum is negative. For example, at 2 s the window is -58
            // to 2, and only the labels from 0 up show.
            batteryGraph.xAxis.axisMaximum = elapsedTime

            // Both notify calls are needed: the first recomputes the data's min and max, the
            // second lets the chart recompute its axes, and invalidate redraws. Without them the
            // new point may not appear.
            data.notifyDataChanged()
            batteryGraph.notifyDataSetChanged()
            batteryGraph.invalidate()
        }
    }

    private fun startBatteryMonitoring() {
        isMonitoringBattery = true
        // Reposts itself every 2000 ms on the main thread's looper, which is why it may touch the
        // views directly.
        handler.post(object : Runnable {
            override fun run() {
                if (isMonitoringBattery) {
                    val fetchedBatteryLevel = deviceBatteryLevel
                    elapsedTime += 2f

                    tvBatteryLevel.text = "$fetchedBatteryLevel%"
                    updateBatteryGraph(fetchedBatteryLevel, elapsedTime)

                    handler.postDelayed(this, 2000)
                }
            }
        })
    }

    /**
     * Splits whole seconds into hours, minutes and seconds, each padded to two digits; for
     * example, 3725 gives 1 h, 2 min and 5 s, shown as 01:02:05. Hours are not wrapped, so 360000
     * s shows as 100:00:00.
     */
    private fun formatTime(seconds: Int): String {
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val secs = seconds % 60
        return String.format("%02d:%02d:%02d", hours, minutes, secs)
    }

    override fun onDestroy() {
        super.onDestroy()
        isMonitoringBattery = false
        // Passing null removes every pending callback and message on this handler, so no queued
        // tick touches the views after destruction. The flag covers a tick that is already
        // running.
        handler.removeCallbacksAndMessages(null)
    }

    private fun simulateBatteryChanges() {
        handler.post(object : Runnable {
            override fun run() {
                if (isBatteryDecreasing) {
                    if (deviceBatteryLevel > 10) {
                        deviceBatteryLevel -= 1
                    } else {
                        isBatteryDecreasing = false
                    }
                } else {
                    if (deviceBatteryLevel < 100) {
                        deviceBatteryLevel += 1
                    } else {
                        isBatteryDecreasing = true
                    }
                }

                elapsedTime += 1f
                updateBatteryGraph(deviceBatteryLevel, elapsedTime)

                handler.postDelayed(this, 1000)
            }
        })
    }

    private fun saveString(key: String, value: String) {
        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        editor.apply()
    }


    override fun onResume() {
        super.onResume()
        // Runs on every resume, so each return to this screen asks AdNetworkClass to show a banner
        // again in the ad_layout container.
        AdMobConsent()
    }

    private fun AdMobConsent() {
        LoadBannerAd()
    }

    private fun LoadBannerAd() {
        // This container must exist in both the dark and light layouts, since either one may be
        // inflated.
        val adContainerView = findViewById<RelativeLayout>(R.id.ad_layout)
        AdNetworkClass.ShowBannerAd(this, adContainerView)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

}
