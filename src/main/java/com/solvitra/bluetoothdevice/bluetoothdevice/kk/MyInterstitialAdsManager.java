package com.solvitra.bluetoothdevice.bluetoothdevice.kk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Loads one interstitial when constructed and shows it on request. Subclasses get
 * onSuccessInterstitialAd when the caller may continue, and onFailedInterstitialAd when a loaded
 * ad could not be shown.
 */
public abstract class MyInterstitialAdsManager {

    /**
     * Static, so the loaded ad is shared by every instance and outlives the instance that loaded
     * it.
     */
    public static InterstitialAd mInterstitialAd;

    public abstract void onSuccessInterstitialAd();
    public abstract void onFailedInterstitialAd();

    /**
     * Loading starts only when ads are not purchased, the user counts as a Google Play user and
     * the device is online. Otherwise mInterstitialAd keeps whatever value it already had.
     */
    public MyInterstitialAdsManager(final Context context) {
        if (!ACApplication.IsAdPurchased()) {
            if (ACApplication.IsGooglePlayUser()) {
                if (EUGeneralClass.isOnline(context)) {
                    LoadInterstitialAd(context);
                }
            }
        }
    }

    private void LoadInterstitialAd(final Context context) {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(context, eu_consent_Helper.ad_mob_interstitial_ad_id, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                Log.e("InterstitialAdsManager", "Interstitial Ad Loaded!");
                mInterstitialAd = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                mInterstitialAd = null;
            }
        });
    }

    /**
     * If ads were purchased, the user is not a Google Play user or no ad has loaded (yet, or the
     * load failed), the success callback runs at once so the caller moves on without an ad.
     */
    public void ShowInterstitialAd(final Activity activity) {
        if (!ACApplication.IsAdPurchased()) {
            if (ACApplication.IsGooglePlayUser()) {
                if (mInterstitialAd != null) {
                    // The ad is shown only while the process is at least STARTED. In the
                    // background the caller continues through the success callback instead.
                    if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                        DisplayInterstitialAd(activity);
                    } else {
                        onSuccessInterstitialAd();
                    }
                } else {
                    onSuccessInterstitialAd();
                }
            } else {
                onSuccessInterstitialAd();
            }
        } else {
            onSuccessInterstitialAd();
        }
    }

    private void DisplayInterstitialAd(final Activity activity) {
        if (mInterstitialAd != null) {
            // Set by the instance that shows the ad, so its own callbacks hear how the ad ends.
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.e("TAG", "The ad was dismissed.");
                    onSuccessInterstitialAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when fullscreen content failed to show.
                    Log.e("TAG", "The ad failed to show.");
                    onFailedInterstitialAd();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    // Make sure to set your reference to null so you don't
                    // show it a second time.
                    Log.e("TAG", "The ad was shown.");
                    // Cleared before reloading so the same ad is never shown twice. The next
                    // ad fills the field when its load completes.
                    mInterstitialAd = null;
                    LoadInterstitialAd(activity);
                }
            });
            mInterstitialAd.show(activity);
        }
        // Cleared after every show attempt, whether or not an ad was present.
        eu_consent_Helper.is_show_open_ad = false;
    }

}
