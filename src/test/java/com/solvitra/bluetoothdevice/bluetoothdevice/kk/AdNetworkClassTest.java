/*
 * Robolectric tests of where AdNetworkClass puts ads and when it hides them. The first test sets
 * up a store install, online, with permissions granted. It checks the banner in AppGuideActivity,
 * the rectangle's 300 by 250 dp size, and how BluetoothDeviceActivity's native ad view is filled.
 * It also checks that the shown native ad survives a pause and is destroyed once the screen goes.
 * The second test checks three cases where every ad layout is hidden and left empty: the default
 * install source, no active network, and remove-ads owned. assertAllHidden runs all three Show
 * methods on fresh layouts for each case.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk;

import static android.os.Looper.getMainLooper;
import static com.solvitra.bluetoothdevice.bluetoothdevice.kk.TestHost.installedFromPlayStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.solvitra.bluetoothdevice.batterylevel.kk.R;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity.AppGuideActivity;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity.BluetoothDeviceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdNetworkClassTest {

    @Test
    public void aStoreUserOnlineGetsBannerRectangleAndNativeAdsInTheirLayouts() {
        TestHost.grantAllPermissions();
        installedFromPlayStore();

        AppGuideActivity guide = Robolectric.buildActivity(AppGuideActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        RelativeLayout bannerLayout = guide.findViewById(R.id.ad_layout);
        // The layout must be visible and end with an AdView whose first child reads "Ad".
        assertEquals(View.VISIBLE, bannerLayout.getVisibility());
        assertEquals("Ad", adText(bannerLayout));

        RelativeLayout rectangleLayout = new RelativeLayout(guide);
        AdNetworkClass.ShowBannerRectangleAd(guide, rectangleLayout);
        shadowOf(getMainLooper()).idle();
        TextView box = (TextView) ((AdView) rectangleLayout.getChildAt(0)).getChildAt(0);
        float density = guide.getResources().getDisplayMetrics().density;
        // Width and height are dp scaled by density and rounded; at density 2.0 that is 600 by 500
        // pixels.
        assertEquals(Math.round(300 * density), box.getLayoutParams().width);
        assertEquals(Math.round(250 * density), box.getLayoutParams().height);

        // The native ad of the connected-device screen, as PopulateNativeAdView fills it.
        ActivityController<BluetoothDeviceActivity> controller = Robolectric.buildActivity(BluetoothDeviceActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        FrameLayout nativeLayout = controller.get().findViewById(R.id.native_ad_layout);
        NativeAdView adView = (NativeAdView) nativeLayout.getChildAt(0);
        // Headline, call to action and advertiser carry the served text. Advertiser and stars stay
        // visible, while body, store, price and icon are GONE.
        assertEquals("Test ad", ((TextView) adView.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals("Open", ((Button) adView.findViewById(R.id.ad_call_to_action)).getText().toString());
        assertEquals("Advertiser", ((TextView) adView.findViewById(R.id.ad_advertiser)).getText().toString());
        assertEquals(View.VISIBLE, adView.findViewById(R.id.ad_advertiser).getVisibility());
        assertEquals(View.VISIBLE, adView.findViewById(R.id.ad_stars).getVisibility());
        assertEquals(View.GONE, adView.findViewById(R.id.ad_body).getVisibility());
        assertEquals(View.GONE, adView.findViewById(R.id.ad_store).getVisibility());
        assertEquals(View.GONE, adView.findViewById(R.id.ad_price).getVisibility());
        assertEquals(View.GONE, adView.findViewById(R.id.ad_app_icon).getVisibility());
        // The headline view must also be registered with the NativeAdView, not just given its
        // text.
        assertSame(adView.getHeadlineView(), adView.findViewById(R.id.ad_headline));

        // A pause keeps the shown native ad for the resume; leaving the screen destroys it (the
        // stand-in's own ad keeps no trace of it).
        DestroyCounter shown = new DestroyCounter();
        // Puts a counting NativeAd into AdNetworkClass's static mNativeAd by reflection, so
        // destroy calls can be counted.
        ReflectionHelpers.setStaticField(AdNetworkClass.class, "mNativeAd", shown);
        controller.pause();
        // A pause alone must leave the shown ad alive for the resume.
        assertEquals(0, shown.destroyed);
        controller.resume().pause().stop().destroy();
        // Exactly one destroy over resume, pause, stop and destroy, so the ad is released once,
        // not at each step.
        assertEquals(1, shown.destroyed);
    }

    @Test
    public void theAdLayoutsHideWhenNotFromAStoreOfflineOrPurchased() {
        // A plain Activity with the default install source, which is not a store install.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertAllHidden(activity);

        installedFromPlayStore();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // The previous NetworkInfo is kept so the online state can be restored below. A null
        // active network is what EUGeneralClass.isOnline treats as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertAllHidden(activity);

        shadowOf(connectivity).setActiveNetworkInfo(online);
        installedFromPlayStore(); // the next start, with remove-ads owned
        List<Purchase> owned = ReflectionHelpers.getField(
                ReflectionHelpers.<BillingClient>getStaticField(ACApplication.class, "mBillingClient"), "ownedPurchases");
        // Added before the idle, so the startup purchase query reports remove-ads as owned.
        owned.add(new Purchase(eu_consent_Helper.remove_ads_sku, "token", Purchase.PurchaseState.PURCHASED, true));
        shadowOf(getMainLooper()).idle();
        assertAllHidden(activity);
    }

    /**
     * Uses fresh layouts on each call, so views left by an earlier case cannot affect this one.
     */
    private static void assertAllHidden(Activity activity) {
        RelativeLayout banner = new RelativeLayout(activity);
        RelativeLayout rectangle = new RelativeLayout(activity);
        RelativeLayout nativeParent = new RelativeLayout(activity);
        FrameLayout nativeLayout = new FrameLayout(activity);
        // ShowNativeAd gets the native layout's parent too, and it is that parent whose visibility
        // is asserted.
        nativeParent.addView(nativeLayout);
        AdNetworkClass.ShowBannerAd(activity, banner);
        AdNetworkClass.ShowBannerRectangleAd(activity, rectangle);
        AdNetworkClass.ShowNativeAd(activity, nativeLayout, nativeParent,
                (NativeAdView) activity.getLayoutInflater().inflate(R.layout.layout_native_ad, null));
        // Idling lets any queued ad or billing callbacks run before the check.
        shadowOf(getMainLooper()).idle();
        for (RelativeLayout layout : new RelativeLayout[] {banner, rectangle, nativeParent}) {
            assertEquals(View.GONE, layout.getVisibility());
        }
        // A zero sum means none of the three methods added a view anywhere.
        assertEquals(0, banner.getChildCount() + rectangle.getChildCount() + nativeLayout.getChildCount());
    }

    /** The text of the banner the layout holds. */
    private static String adText(RelativeLayout layout) {
        // The banner is taken as the layout's last child, so it must be added after any views the
        // layout already holds.
        AdView banner = (AdView) layout.getChildAt(layout.getChildCount() - 1);
        return ((TextView) banner.getChildAt(0)).getText().toString();
    }

    /**
     * A NativeAd with every asset null whose destroy only counts calls.
     */
    private static final class DestroyCounter extends NativeAd {
        int destroyed;

        @Override public String getHeadline() { return null; }
        @Override public String getBody() { return null; }
        @Override public String getCallToAction() { return null; }
        @Override public String getAdvertiser() { return null; }
        @Override public NativeAd.Image getIcon() { return null; }
        @Override public String getPrice() { return null; }
        @Override public String getStore() { return null; }
        @Override public Double getStarRating() { return null; }

        @Override
        public void destroy() {
            destroyed++;
        }
    }
}
