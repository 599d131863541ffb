/*
 * Shows the privacy policy page in a WebView, with a loading dialog over it until the page has
 * finished loading. The is_show_open_ad flag is cleared when the screen opens and set back to true
 * when the user leaves with Back.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.solvitra.bluetoothdevice.batterylevel.kk.R;

public class PrivacyPolicyActivity extends Activity {

    String dialog_message = "Fetching Privacy & Policy";
    private Dialog loading_dialog;
    private TextView loading_dialog_message;


    protected WebView privacy_web_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        SetView();
    }

    private void SetView() {
        eu_consent_Helper.is_show_open_ad = false;
        ShowLoadingDialog(dialog_message);
        privacy_web_view = findViewById(R.id.privacy_web_view);
        privacy_web_view.setWebViewClient(new MyWebViewClient());
        // Clearing the cache, disk files included, makes each visit fetch the policy page again.
        privacy_web_view.clearCache(true);
        // A wide viewport with overview mode fits the page to the screen width, and pinch zoom
        // stays available for reading.
        privacy_web_view.getSettings().setUseWideViewPort(true);
        privacy_web_view.getSettings().setLoadWithOverviewMode(true);
        privacy_web_view.getSettings().setSupportZoom(true);
        privacy_web_view.getSettings().setBuiltInZoomControls(true);
        privacy_web_view.loadUrl(eu_consent_Helper.privacy_policy_url);
    }

    private void ShowLoadingDialog(String message) {
        loading_dialog = new Dialog(this, R.style.TransparentBackground);
        loading_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loading_dialog.setContentView(R.layout.dialog_loading);
        loading_dialog_message = loading_dialog.findViewById(R.id.dialog_loading_txt_message);
        loading_dialog_message.setText(message);
        loading_dialog.show();
    }

    /**
     * Does nothing when the dialog was never created or is already closed, so both onPageFinished
     * and onDestroy can call it.
     */
    private void DismissLoadingDialog() {
        if (loading_dialog != null) {
            if (loading_dialog.isShowing()) {
                loading_dialog.dismiss();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so its window is not left attached to the
        // destroyed activity.
        DismissLoadingDialog();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        BackScreen();
    }

    private void BackScreen() {
        // The flag goes back to true before finish, so it is restored as this screen closes.
        eu_consent_Helper.is_show_open_ad = true;
        finish();
    }


    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String url) {
            webview.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // onPageFinished can fire before the whole load is complete, as during redirects, so
            // the dialog stays until progress reports 100.
            if (privacy_web_view.getProgress() == 100) {
                DismissLoadingDialog();
            }
        }
    }

}
