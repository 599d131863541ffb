// Stand-in for the Google User Messaging Platform SDK (not served by Maven Central): consent is
// REQUIRED, with a form, until a form has been dismissed, then OBTAINED. The dismissal is kept in
// the app's private SharedPreferences. Written for this project; see README.
package com.google.android.ump;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class UserMessagingPlatform {

    private static final String PREFS = "ump_consent";
    private static final String KEY_DISMISSED = "form_dismissed";

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new StoredConsentInformation(prefs(context));
    }

    public static void loadConsentForm(Context context,
            OnConsentFormLoadSuccessListener successListener,
            OnConsentFormLoadFailureListener failureListener) {
        SharedPreferences prefs = prefs(context);
        new Handler(Looper.getMainLooper()).post(
                () -> successListener.onConsentFormLoadSuccess(new DialogConsentForm(prefs)));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public interface OnConsentFormLoadSuccessListener {

        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {

        void onConsentFormLoadFailure(FormError formError);
    }

    private static final class StoredConsentInformation implements ConsentInformation {

        private final SharedPreferences prefs;

        StoredConsentInformation(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        @Override
        public int getConsentStatus() {
            // Only REQUIRED or OBTAINED come back here; the SDK also reports UNKNOWN before an
            // update and NOT_REQUIRED where consent is not needed.
            return isConsentFormAvailable() ? ConsentStatus.REQUIRED : ConsentStatus.OBTAINED;
        }

        @Override
        public boolean isConsentFormAvailable() {
            return !prefs.getBoolean(KEY_DISMISSED, false);
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                OnConsentInfoUpdateSuccessListener successListener,
                OnConsentInfoUpdateFailureListener failureListener) {
            // The activity and parameters are ignored and success is always posted; the SDK
            // queries its server and can call the failure listener.
            new Handler(Looper.getMainLooper()).post(successListener::onConsentInfoUpdateSuccess);
        }
    }

    private static final class DialogConsentForm implements ConsentForm {

        private final SharedPreferences prefs;

        DialogConsentForm(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        @Override
        public void show(Activity activity, OnConsentFormDismissedListener listener) {
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            TextView message = new TextView(activity);
            message.setText("This app shows ads. Consent to personalised ads?");

            Button ok = new Button(activity);
            ok.setText("OK");
            ok.setOnClickListener(v -> dialog.dismiss());

            int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(padding, padding, padding, padding);
            layout.addView(message);
            layout.addView(ok);
            dialog.setContentView(layout);

            // The button and back (cancel) both end here.
            dialog.setOnDismissListener(d -> {
                // Any dismissal counts as consent here, whatever was tapped, while the SDK's form
                // records the user's actual choice.
                prefs.edit().putBoolean(KEY_DISMISSED, true).apply();
                listener.onConsentFormDismissed(null);
            });
            dialog.show();
        }
    }
}
