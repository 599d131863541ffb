/*
 * Shows a help screen of seven question rows, each with an arrow that expands or collapses its
 * answer text. The light or dark layout is picked from the stored DARKMODE flag. onCreate applies
 * the theme and inflates the layout before init looks up views, because findViewById needs the
 * inflated layout. A banner ad is requested on each resume. Leaving the screen goes through an
 * interstitial ad: a back press asks the ad manager to show it, and its success or failure
 * callback calls BackScreen, which sets the open-ad flag and finishes.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import com.solvitra.bluetoothdevice.batterylevel.kk.R
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ACApplication
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.AdNetworkClass
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.MyInterstitialAdsManager
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.eu_consent_Helper

class AppGuideActivity : AppCompatActivity() {
    private var arrow1: AppCompatImageView? = null
    private var arrow2: AppCompatImageView? = null
    private var arrow3: AppCompatImageView? = null
    private var arrow4: AppCompatImageView? = null
    private var arrow5: AppCompatImageView?=null
    private var arrow6: AppCompatImageView?=null
    private var arrow7: AppCompatImageView?=null
    private var answer1: TextView?=null
    private var answer2: TextView?=null
    private var answer3: TextView?=null
    private var answer4: TextView?=null
    private var answer5: TextView?=null
    private var answer6: TextView?=null
    private var answer7: TextView?=null
    private var ivBack: AppCompatImageView?=null
    var interstitialAdManager: MyInterstitialAdsManager? = null
    private var isDarkMode: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setTheme inflates the layout, so it must run before init; LoadInterstitialAd creates the
        // manager that onBackPressed depends on.
        setTheme()
        LoadInterstitialAd()

        init()
    }

    /**
     * Reads the stored DARKMODE flag (default false). The style is set before setContentView so
     * that it applies to the views being inflated.
     */
    private fun setTheme() {
        isDarkMode = ACApplication.getBoolean("DARKMODE", false)
        if (isDarkMode) {
            Log.d("SettingsActivity", "Applying Dark Theme")
            setTheme(R.style.NightMode)
            setContentView(R.layout.activity_app_guide_dark)
        } else {
            Log.d("SettingsActivity", "Applying Light Theme")
            setTheme(R.style.AppTheme_Light)
            setContentView(R.layout.activity_app_guide)
        }
    }

    private fun init() {
        ivBack=findViewById(R.id.ivBack)
        arrow1 =findViewById(R.id.arrow1)
        arrow2 = findViewById(R.id.arrow2)
        arrow3 = findViewById(R.id.arrow3)
        arrow4 = findViewById(R.id.arrow4)
        arrow5 = findViewById(R.id.arrow5)
        arrow6 = findViewById(R.id.arrow6)
        arrow7 = findViewById(R.id.arrow7)

        answer1 = findViewById(R.id.answer1)
        answer2 = findViewById(R.id.answer2)
        answer3 = findViewById(R.id.answer3)
        answer4 = findViewById(R.id.answer4)
        answer5 = findViewById(R.id.answer5)
        answer6 = findViewById(R.id.answer6)
        answer7 = findViewById(R.id.answer7)

        // ivBack and the seven arrows are dereferenced here and throw if the chosen layout lacks
        // their ids; each answer is dereferenced only when its arrow is clicked. Both the light
        // and dark layouts therefore need all fifteen ids.
        ivBack!!.setOnClickListener {
            onBackPressed()
        }
        arrow1!!.setOnClickListener {
            toggleAnswerVisibility(answer1!!,arrow1!!)
        }
        arrow2!!.setOnClickListener {
            toggleAnswerVisibility(answer2!!,arrow2!!)
        }
        arrow3!!.setOnClickListener {
            toggleAnswerVisibility(answer3!!,arrow3!!)
        }
        arrow4!!.setOnClickListener {
            toggleAnswerVisibility(answer4!!,arrow4!!)
        }
        arrow5!!.setOnClickListener {
            toggleAnswerVisibility(answer5!!,arrow5!!)
        }
        arrow6!!.setOnClickListener {
            toggleAnswerVisibility(answer6!!,arrow6!!)
        }
        arrow7!!.setOnClickListener {
            toggleAnswerVisibility(answer7!!,arrow7!!)
        }
    }

    /**
     * Any state other than GONE, including INVISIBLE, counts as shown and collapses to GONE. For
     * example, a GONE answer becomes VISIBLE and gets the up arrow, and tapping again hides it
     * with the down arrow.
     */
    private fun toggleAnswerVisibility(answer: TextView, arrow: ImageView) {
        if (answer.visibility == View.GONE) {
            answer.visibility = View.VISIBLE
            arrow.setImageResource(R.drawable.arrow_up_icn) // Change to up arrow
        } else {
            answer.visibility = View.GONE
            arrow.setImageResource(R.drawable.down_arrow_icn) // Change to down arrow
        }
    }
    /**
     * ShowBannerAd is called on every resume, including returns from other screens, with the
     * ad_layout container.
     */
    override fun onResume() {
        super.onResume()
        AdMobConsent()
    }
    private fun AdMobConsent() {
        LoadBannerAd()
    }

    private fun LoadBannerAd() {
        val relativeLayout = findViewById<RelativeLayout>(R.id.ad_layout)
        AdNetworkClass.ShowBannerAd(this, relativeLayout)
    }
    private fun LoadInterstitialAd() {
        // Assigned in onCreate and never cleared in this class, so onBackPressed takes the ad
        // branch.
        interstitialAdManager = object : MyInterstitialAdsManager(this@AppGuideActivity) {
            override fun onSuccessInterstitialAd() {
                BackScreen()
            }

            // The screen closes when the ad cannot be shown, too.
            override fun onFailedInterstitialAd() {
                BackScreen()
            }
        }
    }
    /**
     * super.onBackPressed is never called, so the system back action does not finish the activity
     * directly; only BackScreen does. The ivBack button also routes here.
     */
    override fun onBackPressed() {
        val adManager = interstitialAdManager
        if (adManager != null) {
            adManager.ShowInterstitialAd(this)
        } else {
            // If interstitialAdManager is null, just go back to the previous screen
            BackScreen()
        }
        // With an ad manager the screen waits for the ad flow: its callbacks call BackScreen.
        overridePendingTransition(0, 0) // Remove the transition animation
    }
    /**
     * Sets eu_consent_Helper.is_show_open_ad before finishing; the overridePendingTransition call
     * right after finish suppresses this exit's animation.
     */
    fun BackScreen() {
        eu_consent_Helper.is_show_open_ad = true
        finish()
        overridePendingTransition(0, 0)
    }
}
