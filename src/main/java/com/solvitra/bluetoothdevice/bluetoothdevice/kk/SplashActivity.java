/*
 * Decides, behind the system splash screen, whether an interstitial shows before the app opens its
 * next screen, then sends the user to the home screen or the permission screen. After a 1 s delay
 * and a further 5 s wait, it either skips ads (ads purchased, offline, or IsGooglePlayUser false)
 * or runs the User Messaging Platform consent check, which may show a form before an interstitial
 * is requested. The Ad_Show field is shared by the ad-load callbacks and their timers, so
 * whichever of them navigates first turns the rest into no-ops. Consent and purchase results are
 * stored as boolean preferences through ACApplication, under keys from eu_consent_Helper.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity.AppPermissionActivity;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity.HomeScreenActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SplashActivity extends AppCompatActivity {
    String TAG = "SplashActivity :";
    /**
     * Seconds that ContinueWithoutAdsProcess waits before navigating: 3 * 1000 gives a 3000 ms
     * delay.
     */
    int waiting_second = 3;
    InterstitialAd ad_mob_interstitial;
    AdRequest interstitial_adRequest;
    /**
     * True while an interstitial request is pending. LoadAdMobInterstitialAd sets it, and
     * HomeScreen and HomeScreenWithoutFinish both clear it, so the 15 s timer, the 3 s failure
     * timer and onAdLoaded each act only if nothing has navigated yet.
     */
    boolean Ad_Show = false;
    boolean in_app_check = false;
    ConsentInformation mConsentInformation;
    ConsentForm mConsentForm;
    /**
     * Read by the splash screen's keep-on-screen condition. It is set to false only just before
     * the consent form is shown, so the form is not hidden behind the splash.
     */
    private boolean keepSplashOn = true;
    /**
     * Milliseconds between onCreate and the first run of mRunnable.
     */
    private final int SPLASH_API_DELAY = 1000;
    private static final String BLUETOOTH_SCAN = "android.permission.BLUETOOTH_SCAN";
    private static final String BLUETOOTH_CONNECT = "android.permission.BLUETOOTH_CONNECT";
    private static final String BLUETOOTH_ADMIN = "android.permission.BLUETOOTH_ADMIN";
    private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    private static final String ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
    private static final String ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";

    /**
     * Runs once, SPLASH_API_DELAY after onCreate. It clears is_show_open_ad for the splash and
     * starts the SetView wait.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            eu_consent_Helper.is_show_open_ad = false;
            SetView();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // installSplashScreen has to be called before super.onCreate for the splash screen to take
        // effect.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        splashScreen.setKeepOnScreenCondition(new SplashScreen.KeepOnScreenCondition() {
            @Override
            public boolean shouldKeepOnScreen() {
                return keepSplashOn;
            }
        });
        Handler handler = new Handler();
        // The no-argument Handler binds to the calling thread's looper, which in onCreate is the
        // main thread.
        handler.postDelayed(mRunnable, SPLASH_API_DELAY);
    }

    private void SetView() {
        // The purchase state is read once, before the wait, so a change during the next 5 s is not
        // seen here.
        in_app_check = ACApplication.IsAdPurchased();
        // Adding the 1000 ms before mRunnable, this branch runs about 6 s after onCreate.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (in_app_check) {
                    // Storing REMOVE_ADS as true is what later makes ErrorProcess skip ads.
                    ACApplication.getInstance().saveBoolean(eu_consent_Helper.REMOVE_ADS_KEY, true);
                    ContinueWithoutAdsProcess();
                } else {
                    if (EUGeneralClass.isOnline(SplashActivity.this)) {
                        if (ACApplication.IsGooglePlayUser()) {
                            DoConsentProcess();
                        } else {
                            ContinueWithoutAdsProcess();
                        }
                    } else {
                        ContinueWithoutAdsProcess();
                    }
                }
            }
        }, 5000);
    }

    private void DoConsentProcess() {
        // Set tag for under age of consent. false means users are not under age of consent.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
        mConsentInformation = UserMessagingPlatform.getConsentInformation(SplashActivity.this);
        mConsentInformation.requestConsentInfoUpdate(
                SplashActivity.this,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // Any status other than NOT_REQUIRED (REQUIRED, OBTAINED or UNKNOWN) marks
                        // the user as EEA_USER true.
                        if (mConsentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                            ACApplication.getInstance().saveBoolean(eu_consent_Helper.EEA_USER_KEY, false);
                            Log.e(TAG, "User Consent not required!");
                        } else {
                            ACApplication.getInstance().saveBoolean(eu_consent_Helper.EEA_USER_KEY, true);
                            Log.e(TAG, "User Consent required!");
                        }
                        if (mConsentInformation.isConsentFormAvailable()) {
                            Log.e(TAG, "Consent Form needed!");
                            // An available form overrides the status check above, so EEA_USER ends
                            // up true even when the status was NOT_REQUIRED.
                            ACApplication.getInstance().saveBoolean(eu_consent_Helper.EEA_USER_KEY, true);
                            // ADS_CONSENT_SET is written in the form's dismiss listener, so once
                            // the user has closed the form on an earlier launch, the form is not
                            // loaded again.
                            if (ACApplication.getInstance().getBoolean(eu_consent_Helper.ADS_CONSENT_SET_KEY, false)) {
                                Log.e(TAG, "Consent already set!");
                                ContinueAdsProcess();
                            } else {
                                LoadConsentForm();
                            }
                        } else {
                            Log.e(TAG, "Consent From not needed!");
                            ContinueAdsProcess();
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        Log.e(TAG, "Consent From Failure!");
                        ErrorProcess();
                    }
                });
    }

    /**
     * A load failure here goes to ErrorProcess, just as a failed consent-info update does.
     */
    public void LoadConsentForm() {
        UserMessagingPlatform.loadConsentForm(
                SplashActivity.this,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                        mConsentForm = consentForm;
                        // The form is shown only when the status is REQUIRED; otherwise the flow
                        // goes on to ads.
                        if (mConsentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                            keepSplashOn = false;
                            mConsentForm.show(
                                    SplashActivity.this,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(@Nullable FormError formError) {
                                            // Dismissal marks consent as set whatever formError
                                            // holds, and then the ad flow continues.
                                            ACApplication.getInstance().saveBoolean(eu_consent_Helper.ADS_CONSENT_SET_KEY, true);
                                            ContinueAdsProcess();
                                        }
                                    });
                        } else {
                            ContinueAdsProcess();
                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        Log.e(TAG, "Consent From Failure!");
                        ErrorProcess();
                    }
                }
        );
    }

    /**
     * When the consent steps fail, ads still go ahead unless REMOVE_ADS was stored as true.
     * ContinueAdsProcess then checks the stored Play-user key.
     */
    private void ErrorProcess() {
        if (!ACApplication.getInstance().getBoolean(eu_consent_Helper.REMOVE_ADS_KEY, false)) {
            ContinueAdsProcess();
        } else {
            ContinueWithoutAdsProcess();
        }
    }

    /**
     * Returns the lowercase hex MD5 of the bytes of s in the platform default charset, which is 32
     * characters long. It returns an empty string if the MD5 algorithm is unavailable.
     */
    public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns the signed byte into 0..255: byte -1 becomes 255 and
                // gives "ff", and byte 10 gives "a", which the loop below pads to "0a".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    private void ContinueAdsProcess() {
        Log.e("SplashScreen", "Continue Ads process call!");
        // Reads the stored GOOGLE_PLAY_STORE_USER_KEY preference, defaulting to false, rather than
        // IsGooglePlayUser. When the key is missing or false, the flow continues without ads.
        if (ACApplication.getInstance().getBoolean(eu_consent_Helper.GOOGLE_PLAY_STORE_USER_KEY, false)) {
            // A 15 s cap: if Ad_Show is still true by then, the user goes home. An ad that loads
            // later is not shown, because onAdLoaded then sees Ad_Show as false.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Ad_Show) {
                        HomeScreen();
                    }
                }
            }, 15000);
            // The load starts after the cap is posted, and Ad_Show becomes true inside it.
            LoadAdMobInterstitialAd();
        } else {
            ContinueWithoutAdsProcess();
        }
    }

    private void ContinueWithoutAdsProcess() {
        // is_ad_closed is set to true at once, before the 3000 ms wait that ends in HomeScreen.
        eu_consent_Helper.is_ad_closed = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                HomeScreen();
            }
        }, (waiting_second * 1000));
    }

    private void LoadAdMobInterstitialAd() {
        interstitial_adRequest = new AdRequest.Builder().build();
        // Set before the load so that both timers and onAdLoaded see a pending request.
        Ad_Show = true;
        InterstitialAd.load(this, eu_consent_Helper.ad_mob_interstitial_ad_id, interstitial_adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                ad_mob_interstitial = interstitialAd;
                if (Ad_Show) {
                    // The ad shows only while the process is at least STARTED. Otherwise it is
                    // kept but never shown here, and Ad_Show stays true, so the 15 s cap
                    // navigates.
                    if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                        // The next screen starts before the ad shows, so it sits beneath the
                        // interstitial. The splash stays on the back stack until the ad is
                        // dismissed or fails to show.
                        HomeScreenWithoutFinish();
                        Ad_Show = false;
                        DisplayInterstitialAd();
                        // Zero animations make the next screen appear under the ad without a
                        // transition.
                        overridePendingTransition(0, 0);
                    }
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // On a failed load, the user goes home 3000 ms later unless the 15 s cap already
                // did. A failure at 2 s navigates at 5 s and clears Ad_Show, so the cap does
                // nothing at 15 s.
                ad_mob_interstitial = null;
                eu_consent_Helper.is_ad_closed = true;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Ad_Show) {
                            HomeScreen();
                        }
                    }
                }, 3000);
            }
        });
    }

    private void DisplayInterstitialAd() {
        if (ad_mob_interstitial != null) {
            ad_mob_interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    Log.e("TAG", "The ad was dismissed.");
                    // HomeScreenWithoutFinish left the splash running, so it finishes here (or
                    // when the ad fails to show).
                    SplashActivity.this.finish();
                    // Removes the exit animation as the splash closes behind the dismissed ad.
                    overridePendingTransition(0, 0);
                    eu_consent_Helper.is_ad_closed = true;
                    // Both flags are raised only after the ad is dismissed, so is_show_open_ad
                    // stays false for the whole time the interstitial is up.
                    eu_consent_Helper.is_show_open_ad = true;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when fullscreen content failed to show. The next screen is already
                    // open, so the splash finishes here as it does on dismissal.
                    Log.e("TAG", "The ad failed to show.");
                    SplashActivity.this.finish();
                    eu_consent_Helper.is_ad_closed = true;
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    // Make sure to set your reference to null so you don't
                    // show it a second time.
                    ad_mob_interstitial = null;
                    Log.e("TAG", "The ad was shown.");
                }
            });
        }
        ad_mob_interstitial.show(this);
        // Cleared right after the show call, so the flag is already false while the ad is on
        // screen.
        eu_consent_Helper.is_show_open_ad = false;
    }

    /**
     * Routes the same way as HomeScreen but leaves the splash running. DisplayInterstitialAd's
     * callbacks finish it later.
     */
    private void HomeScreenWithoutFinish() {
        Ad_Show = false;
        if (areAllPermissionsGranted()) {
            Intent intent = new Intent(SplashActivity.this, HomeScreenActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(SplashActivity.this, AppPermissionActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Clears Ad_Show, opens the home screen when every listed permission is granted and the
     * permission screen otherwise, then finishes the splash so Back does not return to it.
     */
    private void HomeScreen() {
        Ad_Show = false;
        if (areAllPermissionsGranted()) {
            Intent intent = new Intent(SplashActivity.this, HomeScreenActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(SplashActivity.this, AppPermissionActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Builds the permission list by SDK level: six on 33 and above, five on 31–32, three on 23–30,
     * and only BLUETOOTH_ADMIN below 23.
     */
    private boolean areAllPermissionsGranted() {
        List<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.addAll(Arrays.asList(POST_NOTIFICATIONS, BLUETOOTH_SCAN, BLUETOOTH_CONNECT, BLUETOOTH_ADMIN, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.addAll(Arrays.asList(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, BLUETOOTH_ADMIN, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permissions.addAll(Arrays.asList(BLUETOOTH_ADMIN, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissions.addAll(Arrays.asList(BLUETOOTH_ADMIN, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION));
        } else {
            permissions.addAll(Arrays.asList(BLUETOOTH_ADMIN));
        }
        for (String permission : permissions) {
            // Returns false at the first permission not granted. An API 31 device with location
            // granted but BLUETOOTH_SCAN denied therefore goes to AppPermissionActivity.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ExitApp();
    }

    /**
     * Sends the task to the back, finishes the splash and then ends the process outright instead
     * of leaving it cached.
     */
    private void ExitApp() {
        moveTaskToBack(true);
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

}
