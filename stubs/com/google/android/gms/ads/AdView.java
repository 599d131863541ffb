// Stand-in for the Google Mobile Ads SDK (not served by Maven Central): a banner view that shows a
// plain grey "Ad" box of its AdSize once loaded. Written for this project; see README.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(this::showPlaceholder);
    }

    private void showPlaceholder() {
        TextView box = new TextView(getContext());
        box.setText("Ad");
        box.setGravity(Gravity.CENTER);
        box.setTextColor(Color.rgb(51, 51, 51));
        box.setBackgroundColor(Color.rgb(238, 238, 238));
        removeAllViews();
        addView(box, new LayoutParams(dp(adSize.widthDp), dp(adSize.heightDp),
                Gravity.CENTER_HORIZONTAL));
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
