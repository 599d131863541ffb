/*
 * Checks that PrivacyPolicyActivity shows a loading dialog with the text "Fetching Privacy &
 * Policy" while its WebView loads eu_consent_Helper.privacy_policy_url. It also checks that the
 * activity turns the shared is_show_open_ad flag off while open and that back finishes the screen
 * and sets the flag true again.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.solvitra.bluetoothdevice.batterylevel.kk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {

    @Test
    public void loadsThePolicyBehindTheLoadingDialogAndBackRestoresTheOpenAd() {
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();

        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Fetching Privacy & Policy", ((TextView) loading.findViewById(R.id.dialog_loading_txt_message)).getText().toString());
        WebView page = policy.findViewById(R.id.privacy_web_view);
        assertEquals(eu_consent_Helper.privacy_policy_url, shadowOf(page).getLastLoadedUrl());
        assertFalse(eu_consent_Helper.is_show_open_ad);

        // Back is called directly on the activity, and the flag must read true again once the
        // activity is finishing.
        policy.onBackPressed();
        assertTrue(policy.isFinishing());
        assertTrue(eu_consent_Helper.is_show_open_ad);
    }
}
