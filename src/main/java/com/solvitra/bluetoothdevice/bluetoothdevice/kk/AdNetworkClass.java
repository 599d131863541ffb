/*
 * Shows ads from the mobile ads SDK inside layouts passed in by callers. Every Show method first
 * checks three gates in order: the ad-removal flag must be false, the installer flag must be true,
 * and EUGeneralClass must report the device online. If any gate fails, the given layout is hidden.
 * Banner methods build an AdView and add it directly. Native methods start an asynchronous load
 * that, on success, fills a caller-supplied NativeAdView and places it in a frame. A single static
 * NativeAd field is shared by both native paths and by both destroy methods.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.solvitra.bluetoothdevice.batterylevel.kk.R;

/**
 * All members are static; no instance state is used, and the two fields are shared by every
 * caller.
 */
public class AdNetworkClass extends Application {

    /**
     * A new params object is made for each banner, so each added AdView keeps its own.
     */
    private static RelativeLayout.LayoutParams mLayoutParams;
    /**
     * The last native ad populated by either populate method. Because both native paths share this
     * field, populating one kind destroys the ad shown by the other.
     */
    private static NativeAd mNativeAd;

    /**
     * Earlier children of the layout are left in place, so each successful call adds another
     * AdView. No listener is attached, so a failed banner load leaves the layout visible and
     * empty.
     */
    public static void ShowBannerAd(Context mContext, RelativeLayout mFrameAdMobBAnnerLayout) {

        try {

            // Gate order: a purchased removal hides the layout before the installer or network
            // checks run.
            if (!ACApplication.IsAdPurchased()) {

                if (ACApplication.IsGooglePlayUser()) {

                    if (EUGeneralClass.isOnline(mContext)) {

                        AdView mBannerAdView = new AdView(mContext);
                        mBannerAdView.setAdSize(AdMobBannerAdSize(mContext));
                        mBannerAdView.setAdUnitId(eu_consent_Helper.ad_mob_banner_ad_id);
                        // The load starts before the view is attached; the AdView shows its ad
                        // once it is in the layout.
                        mBannerAdView.loadAd(GetAdRequest());
                        mLayoutParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        mFrameAdMobBAnnerLayout.addView(mBannerAdView, mLayoutParams);
                    } else {
                        HideAdLayout(mFrameAdMobBAnnerLayout);
                    }
                } else {
                    HideAdLayout(mFrameAdMobBAnnerLayout);
                }
            } else {
                HideAdLayout(mFrameAdMobBAnnerLayout);
            }

        } catch (Exception err) {

            err.printStackTrace();
        }

    }

    /**
     * Runs the same steps, with the same banner ad unit and adaptive size, as ShowBannerAd.
     */
    public static void ShowSplashBannerAd(Context mContext, RelativeLayout mFrameAdMobBAnnerLayout) {

        try {

            if (!ACApplication.IsAdPurchased()) {

                if (ACApplication.IsGooglePlayUser()) {

                    if (EUGeneralClass.isOnline(mContext)) {

                        AdView mBannerAdView = new AdView(mContext);
                        mBannerAdView.setAdSize(AdMobBannerAdSize(mContext));
                        mBannerAdView.setAdUnitId(eu_consent_Helper.ad_mob_banner_ad_id);
                        mBannerAdView.loadAd(GetAdRequest());
                        mLayoutParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        mFrameAdMobBAnnerLayout.addView(mBannerAdView, mLayoutParams);
                    } else {
                        HideAdLayout(mFrameAdMobBAnnerLayout);
                    }
                } else {
                    HideAdLayout(mFrameAdMobBAnnerLayout);
                }
            } else {
                HideAdLayout(mFrameAdMobBAnnerLayout);
            }

        } catch (Exception err) {

            err.printStackTrace();
        }

    }

    /**
     * For example, a screenWidthDp of 411 requests an anchored banner 411 dp wide, with the height
     * chosen by the SDK for the current orientation.
     */
    private static AdSize AdMobBannerAdSize(Context mContext) {

        // Adaptive banner sized to the current screen width in dp.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mContext,
                mContext.getResources().getConfiguration().screenWidthDp);

    }


    /**
     * Uses the same gates as ShowBannerAd but a fixed 300x250 dp medium rectangle from the
     * rectangle ad unit ID.
     */
    public static void ShowBannerRectangleAd(Context mContext, RelativeLayout mFrameAdMobBAnnerLayout) {
        try {

            if (!ACApplication.IsAdPurchased()) {

                if (ACApplication.IsGooglePlayUser()) {

                    if (EUGeneralClass.isOnline(mContext)) {

                        AdView mBannerAdView = new AdView(mContext);
                        mBannerAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                        mBannerAdView.setAdUnitId(eu_consent_Helper.ad_mob_banner_rectangle_ad_id);
                        mBannerAdView.loadAd(GetAdRequest());
                        mLayoutParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        mFrameAdMobBAnnerLayout.addView(mBannerAdView, mLayoutParams);
                    } else {
                        HideAdLayout(mFrameAdMobBAnnerLayout);
                    }
                } else {
                    HideAdLayout(mFrameAdMobBAnnerLayout);
                }
            } else {
                HideAdLayout(mFrameAdMobBAnnerLayout);
            }
        } catch (Exception err) {

            err.printStackTrace();
        }
    }

    /**
     * Two layouts play different roles: frameAdLayout receives the ad view on success, while
     * mFrameAdMobNativeLayout is the one hidden on any failure. The load callback runs after this
     * method returns, so this try does not cover the view changes made inside it.
     */
    public static void ShowNativeAd(Context mContext, FrameLayout frameAdLayout, RelativeLayout mFrameAdMobNativeLayout, NativeAdView adView) {

        try {

            if (!ACApplication.IsAdPurchased()) {

                if (ACApplication.IsGooglePlayUser()) {

                    if (EUGeneralClass.isOnline(mContext)) {
                        AdLoader.Builder builder = new AdLoader.Builder(mContext, eu_consent_Helper.ad_mob_native_ad_id);

                        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {

                            @Override
                            public void onNativeAdLoaded(NativeAd ad) {

                                // The view is populated before it is attached. removeAllViews also
                                // detaches adView if an earlier load put it in this frame; addView
                                // throws on a child that already has a parent.
                                PopulateNativeAdView(ad, adView);
                                frameAdLayout.removeAllViews();
                                frameAdLayout.addView(adView);
                            }
                        });

                        // Native video assets start muted.
                        VideoOptions videoOptions = new VideoOptions.Builder()
                                .setStartMuted(true)
                                .build();

                        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                                .setVideoOptions(videoOptions)
                                .build();

                        builder.withNativeAdOptions(adOptions);

                        AdLoader adLoader = builder.withAdListener(new AdListener() {
                            // A load failure hides the layout, as the failed checks below do.
                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                                HideAdLayout(mFrameAdMobNativeLayout);
                            }
                        }).build();
                        adLoader.loadAd(GetAdRequest());

                    } else {
                        HideAdLayout(mFrameAdMobNativeLayout);
                    }
                } else {
                    HideAdLayout(mFrameAdMobNativeLayout);
                }
            } else {
                HideAdLayout(mFrameAdMobNativeLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Destroys the previous shared ad, then registers the fixed child IDs of adView as asset views
     * and fills them. When an asset is missing, body, call-to-action, star rating and advertiser
     * become INVISIBLE and keep their space, while icon, price and store become GONE. The headline
     * and call-to-action text are set before the null checks; a TextView given null shows empty.
     */
    private static void PopulateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        try {
            // The ad populated before this one is no longer shown.
            if (mNativeAd != null)
                mNativeAd.destroy();
            mNativeAd = nativeAd;

            View nativeAdIconView = adView.findViewById(R.id.ad_app_icon);
            View nativeAdTitleView = adView.findViewById(R.id.ad_headline);
            View nativeAdSubTitleView = adView.findViewById(R.id.ad_body);
            View nativeAdRatingBarView = adView.findViewById(R.id.ad_stars);
            View nativeAdPriceView = adView.findViewById(R.id.ad_price);
            View nativeAdStoreView = adView.findViewById(R.id.ad_store);
            View nativeAdAdvertiserView = adView.findViewById(R.id.ad_advertiser);
            View nativeAdCTAButtonView = adView.findViewById(R.id.ad_call_to_action);

            adView.setIconView(nativeAdIconView);
            adView.setHeadlineView(nativeAdTitleView);
            adView.setBodyView(nativeAdSubTitleView);
            adView.setStarRatingView(nativeAdRatingBarView);
            adView.setPriceView(nativeAdPriceView);
            adView.setStoreView(nativeAdStoreView);
            adView.setAdvertiserView(nativeAdAdvertiserView);
            adView.setCallToActionView(nativeAdCTAButtonView);

            // The media view is registered so the SDK can render the main image or video into it.
            MediaView mediaView = adView.findViewById(R.id.ad_media);
            adView.setMediaView(mediaView);
            ((TextView) nativeAdTitleView).setText(nativeAd.getHeadline());
            ((TextView) nativeAdSubTitleView).setText(nativeAd.getBody());
            ((Button) nativeAdCTAButtonView).setText(nativeAd.getCallToAction());

            if (nativeAd.getBody() == null) {
                adView.getBodyView().setVisibility(View.INVISIBLE);
            } else {
                adView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
            }

            if (nativeAd.getCallToAction() == null) {
                adView.getCallToActionView().setVisibility(View.INVISIBLE);
            } else {
                adView.getCallToActionView().setVisibility(View.VISIBLE);
                ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
            }

            if (nativeAd.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }

            if (nativeAd.getPrice() == null) {
                adView.getPriceView().setVisibility(View.GONE);
            } else {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
            }

            if (nativeAd.getStore() == null) {
                adView.getStoreView().setVisibility(View.GONE);
            } else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
            }

            if (nativeAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }

            if (nativeAd.getAdvertiser() == null) {
                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }


            // These overrides run after the per-asset checks and win over them: body and store
            // always end GONE, and rating and advertiser always end VISIBLE. A missing rating
            // therefore leaves the bar with whatever rating it already held.
            nativeAdSubTitleView.setVisibility(View.GONE);
            nativeAdRatingBarView.setVisibility(View.VISIBLE);
            nativeAdAdvertiserView.setVisibility(View.VISIBLE);
            nativeAdStoreView.setVisibility(View.GONE);

            // Called last, once every asset view is registered and filled, so the SDK binds the
            // finished view.
            adView.setNativeAd(nativeAd);
        } catch (Exception err) {

            err.printStackTrace();
        }
    }

    /**
     * The field is not cleared, so the next populate call, of either kind, calls destroy on this
     * same ad again before replacing it. This method and DestroyNativeBannerAd act on the same ad.
     */
    public static void DestroyNativeAd() {

        if (mNativeAd != null)
            mNativeAd.destroy();
    }

    /**
     * A native ad has no pause of its own: the shown ad stays alive for the resume, and only
     * DestroyNativeAd releases it.
     */
    public static void PauseNativeAd() {
    }

    /**
     * Uses the same gates, ad unit, video options and failure handling as ShowNativeAd; only the
     * populate step differs.
     */
    public static void ShowNativeBannerAd(Context mContext, FrameLayout frameAdLayout, RelativeLayout mFrameAdMobNativeLayout, NativeAdView adView) {
        try {

            if (!ACApplication.IsAdPurchased()) {

                if (ACApplication.IsGooglePlayUser()) {

                    if (EUGeneralClass.isOnline(mContext)) {
                        AdLoader.Builder builder = new AdLoader.Builder(mContext, eu_consent_Helper.ad_mob_native_ad_id);

                        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {

                            @Override
                            public void onNativeAdLoaded(NativeAd ad) {

                                PopulateNativeBannerAdView(ad, adView);
                                frameAdLayout.removeAllViews();
                                frameAdLayout.addView(adView);
                            }
                        });

                        VideoOptions videoOptions = new VideoOptions.Builder()
                                .setStartMuted(true)
                                .build();

                        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                                .setVideoOptions(videoOptions)
                                .build();

                        builder.withNativeAdOptions(adOptions);

                        AdLoader adLoader = builder.withAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                                HideAdLayout(mFrameAdMobNativeLayout);
                            }
                        }).build();
                        adLoader.loadAd(GetAdRequest());

                    } else {
                        HideAdLayout(mFrameAdMobNativeLayout);
                    }
                } else {
                    HideAdLayout(mFrameAdMobNativeLayout);
                }
            } else {
                HideAdLayout(mFrameAdMobNativeLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike PopulateNativeAdView, it works on the found views directly, and a missing price or
     * store becomes INVISIBLE rather than GONE. The call-to-action button gets no null check, so
     * its visibility is left unchanged.
     */
    private static void PopulateNativeBannerAdView(NativeAd nativeAd, NativeAdView adView) {
        try {
            // The ad populated before this one is no longer shown.
            if (mNativeAd != null)
                mNativeAd.destroy();
            mNativeAd = nativeAd;

            View nativeAdIconView = adView.findViewById(R.id.ad_app_icon);
            View nativeAdTitleView = adView.findViewById(R.id.ad_headline);
            View nativeAdSubTitleView = adView.findViewById(R.id.ad_body);
            View nativeAdRatingBarView = adView.findViewById(R.id.ad_stars);
            View nativeAdPriceView = adView.findViewById(R.id.ad_price);
            View nativeAdStoreView = adView.findViewById(R.id.ad_store);
            View nativeAdAdvertiserView = adView.findViewById(R.id.ad_advertiser);
            View nativeAdCTAButtonView = adView.findViewById(R.id.ad_call_to_action);

            adView.setIconView(nativeAdIconView);
            adView.setHeadlineView(nativeAdTitleView);
            adView.setBodyView(nativeAdSubTitleView);
            adView.setStarRatingView(nativeAdRatingBarView);
            adView.setPriceView(nativeAdPriceView);
            adView.setStoreView(nativeAdStoreView);
            adView.setAdvertiserView(nativeAdAdvertiserView);
            adView.setCallToActionView(nativeAdCTAButtonView);

            MediaView mediaView = adView.findViewById(R.id.ad_media);
            adView.setMediaView(mediaView);
            ((TextView) nativeAdTitleView).setText(nativeAd.getHeadline());
            ((TextView) nativeAdSubTitleView).setText(nativeAd.getBody());
            ((Button) nativeAdCTAButtonView).setText(nativeAd.getCallToAction());

            if (nativeAd.getIcon() == null) {
                nativeAdIconView.setVisibility(View.GONE);
            } else {
                ((ImageView) nativeAdIconView).setImageDrawable(nativeAd.getIcon().getDrawable());
                nativeAdIconView.setVisibility(View.VISIBLE);
            }

            if (nativeAd.getPrice() == null) {
                nativeAdPriceView.setVisibility(View.INVISIBLE);
            } else {
                nativeAdPriceView.setVisibility(View.VISIBLE);
                ((TextView) nativeAdPriceView).setText(nativeAd.getPrice());
            }

            if (nativeAd.getStore() == null) {
                nativeAdStoreView.setVisibility(View.INVISIBLE);
            } else {
                nativeAdStoreView.setVisibility(View.VISIBLE);
                ((TextView) nativeAdStoreView).setText(nativeAd.getStore());
            }

            if (nativeAd.getStarRating() == null) {
                nativeAdRatingBarView.setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar) nativeAdRatingBarView).setRating(nativeAd.getStarRating().floatValue());
                nativeAdRatingBarView.setVisibility(View.VISIBLE);
            }

            if (nativeAd.getAdvertiser() == null) {
                nativeAdAdvertiserView.setVisibility(View.INVISIBLE);
            } else {
                ((TextView) nativeAdAdvertiserView).setText(nativeAd.getAdvertiser());
                nativeAdAdvertiserView.setVisibility(View.VISIBLE);
            }


            // Final state: icon visibility depends on the ad, body, store and price are GONE,
            // rating and advertiser are VISIBLE, and headline, media and call-to-action keep their
            // visibility.
            nativeAdSubTitleView.setVisibility(View.GONE);
            nativeAdRatingBarView.setVisibility(View.VISIBLE);
            nativeAdAdvertiserView.setVisibility(View.VISIBLE);
            nativeAdStoreView.setVisibility(View.GONE);
            nativeAdPriceView.setVisibility(View.GONE);

            // Bound after all asset views are set, as in PopulateNativeAdView.
            adView.setNativeAd(nativeAd);

        } catch (Exception err) {

            err.printStackTrace();
        }
    }

    /**
     * Destroys the same shared ad as DestroyNativeAd and also leaves the field set.
     */
    public static void DestroyNativeBannerAd() {

        if (mNativeAd != null)
            mNativeAd.destroy();
    }

    /**
     * Leaves the shown ad alive, as PauseNativeAd does.
     */
    public static void PauseNativeBannerAd() {
    }

    /**
     * Every load uses a new default request with no extras.
     */
    private static AdRequest GetAdRequest() {

        return new AdRequest.Builder().build();
    }

    /**
     * GONE removes the container from layout, so it takes no space. A null layout throws
     * NullPointerException, which the catch prints.
     */
    public static void HideAdLayout(RelativeLayout adLayout) {

        try {

            adLayout.setVisibility(View.GONE);
        } catch (Exception err) {

            err.printStackTrace();
        }
    }

}
