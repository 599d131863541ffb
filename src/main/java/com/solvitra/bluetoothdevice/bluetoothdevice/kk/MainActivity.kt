/*
 * Shows a screen by inflating the activity_main layout when the activity is created.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.solvitra.bluetoothdevice.batterylevel.kk.R

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // R is imported from the batterylevel package, not this activity's package.
        setContentView(R.layout.activity_main)
    }


}
