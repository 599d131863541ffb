/*
 * Holds process-wide static settings: ad unit id fields that stay null until assigned, fixed
 * preference key names used with ACApplication's saveBoolean and getBoolean, and two flags shared
 * between screens. It extends Application but adds no lifecycle code.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk;

import android.app.Application;

public class eu_consent_Helper extends Application {
    public static String ad_mob_pub_id;
    public static String ad_mob_open_ads_ad_id;
    public static String ad_mob_app_id;
    public static String ad_mob_banner_ad_id;
    public static String ad_mob_reward_interstitial_ad_id;
    public static String ad_mob_interstitial_ad_id;
    public static String ad_mob_native_ad_id;
    public static String ad_mob_banner_rectangle_ad_id;
    public static String rate_url = "https://play.google.com/store/apps/details?id=";
    public static String remove_ads_sku = "ad.free_remove.ads";
    public static final String privacy_policy_url = "http://policy.example/apps/privacy_policy.html";
    public static final String SHOW_NON_PERSONALIZE_ADS_KEY = "SHOW_NON_PERSONALIZE_ADS";
    public static final String GOOGLE_PLAY_STORE_USER_KEY = "GOOGLE_PLAY_STORE_USER_ONLY";
    public static final String EEA_USER_KEY = "EEA_USER";
    public static final String ADS_CONSENT_SET_KEY = "ADS_CONSENT_SET";
    public static final String REMOVE_ADS_KEY = "REMOVE_ADS";
    /**
     * Starts true. The privacy, splash and interstitial code clear it while they hold the screen
     * and set it back when they close. is_ad_closed starts false, and the splash sets it once no
     * interstitial is pending.
     */
    public static boolean is_show_open_ad = true;
    public static boolean is_ad_closed = false;
}
