/*
 * Runs Google's User Messaging Platform consent forms and answers ad and analytics checks from the
 * TCF values that a CMP has stored. initCmp and showCmp both go through runForm. runForm requests
 * a consent info update, runs the chosen form only after the update succeeds, and ends either path
 * in one listener that calls the caller's CompletionHandler. The checks need no form call first:
 * each check reads SharedPreferences again when called. Every check returns true unless
 * gdprApplies is exactly 1. The forms need the Context to be an Activity, while the checks work
 * with any Context.
 */
package com.mivenia.unicornsdk.Services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.mivenia.unicornsdk.Utils.Constants;

import java.nio.channels.CompletionHandler;
import java.util.HashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * The consent (CMP) service on Google's User Messaging Platform. The checks read the IAB TCF v2
 * keys that a CMP stores in the default SharedPreferences.
 */
public class CmpService {
    /**
     * Position in the vendor consent and vendor legitimate interest strings that hasBit reads, so
     * this is character index 754.
     */
    private static final int GOOGLE_VENDOR_ID = 755;
    /**
     * Used both as the exception message and as the input to the failure attachment.
     */
    private static final String NO_ACTIVITY = "The CMP needs an Activity";
    /**
     * Kept as given; runForm casts it to an Activity, and preferences() accepts any Context.
     */
    private final Context context;

    public CmpService(Context context) {
        this.context = context;
    }

    /** Updates the consent info, then loads and shows the consent form if it is required. */
    public void initCmp(boolean isDebug, CompletionHandler<Boolean, String> handler) {
        // The handler's attachment is a String: a fixed text on success, or the form error's
        // message itself on failure.
        runForm(isDebug, UserMessagingPlatform::loadAndShowConsentFormIfRequired, handler, "consent form done", message -> message);
    }

    /** Updates the consent info, then shows the privacy options form. */
    public void showCmp(boolean isDebug, CompletionHandler<Boolean, JSONObject> handler) {
        // The attachments are JSON events: {"name":"CmpClosed"} on success, or CmpFailed with an
        // "error" field that holds the message.
        runForm(isDebug, UserMessagingPlatform::showPrivacyOptionsForm, handler,
                event(Constants.CMP_CLOSED, null), message -> event(Constants.CMP_FAILED, message));
    }

    /**
     * A is the handler's attachment type: done is passed on success, and failure(message) is used
     * for every failure.
     */
    private <A> void runForm(boolean isDebug, BiConsumer<Activity, ConsentForm.OnConsentFormDismissedListener> form,
                             CompletionHandler<Boolean, A> handler, A done, Function<String, A> failure) {
        // One listener serves as the form's dismissal callback and, through the method reference
        // below, as the update failure callback, so both ways of ending reach the handler.
        ConsentForm.OnConsentFormDismissedListener end = error -> {
            if (error == null) {
                handler.completed(true, done);
            } else {
                handler.failed(new IllegalStateException(error.getMessage()), failure.apply(error.getMessage()));
            }
        };
        // Fails at once, before any UMP call, so the handler runs synchronously for a non-Activity
        // context.
        if (!(context instanceof Activity)) {
            handler.failed(new IllegalStateException(NO_ACTIVITY), failure.apply(NO_ACTIVITY));
            return;
        }
        Activity activity = (Activity) context;
        ConsentRequestParameters.Builder parameters = new ConsentRequestParameters.Builder();
        // The EEA debug geography is set only in debug mode; otherwise the parameters carry no
        // debug settings.
        if (isDebug) {
            parameters.setConsentDebugSettings(new ConsentDebugSettings.Builder(context)
                    .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                    .build());
        }
        // The form runs only inside the success callback. A failed update is routed to the same
        // listener, because a FormError fits its signature.
        UserMessagingPlatform.getConsentInformation(context).requestConsentInfoUpdate(activity, parameters.build(),
                () -> form.accept(activity, end), end::onConsentFormDismissed);
    }

    /**
     * Uses an anonymous HashMap with an instance initializer. The "error" key is left out when
     * error is null, so a close event holds only "name".
     */
    private static JSONObject event(String name, String error) {
        return new JSONObject(new HashMap<String, String>() {
            {
                put("name", name);
                if (error != null) {
                    put("error", error);
                }
            }
        });
    }

    /**
     * Fetched on every call, so the checks always see the latest values the CMP has written.
     */
    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean hasSupportedCmp() {
        // A missing key reads as 0, which gives false.
        return preferences().getInt("IABTCF_CmpSdkID", 0) > 0;
    }

    public boolean isGDPR() {
        // A missing key reads as 0, so with no CMP data every check below returns true.
        return preferences().getInt("IABTCF_gdprApplies", 0) == 1;
    }

    public boolean canShowAds() {
        // For example, purposes "1000000110" with legitimate interests "0100001011" and Google's
        // vendor legitimate interest set: purpose 1 is consented, and purposes 2, 7, 9 and 10 pass
        // by legitimate interest, so the result is true.
        return !isGDPR() || (consented(1) && consentedOrLegitimate(2, 7, 9, 10));
    }

    public boolean canShowPersonalizedAds() {
        // This also requires Google's vendor consent outright. With purposes 3 and 4 missing from
        // the example above, the result is false.
        return !isGDPR() || (consented(1, 3, 4) && hasBit("IABTCF_VendorConsents", GOOGLE_VENDOR_ID)
                && consentedOrLegitimate(2, 7, 9, 10));
    }

    public boolean canTrackAnalytics() {
        // Consent only: legitimate interest and vendor bits play no part here.
        return !isGDPR() || consented(1, 8, 9);
    }

    /**
     * All listed purposes must be set; an empty list returns true.
     */
    private boolean consented(int... purposes) {
        for (int purpose : purposes) {
            if (!hasBit("IABTCF_PurposeConsents", purpose)) {
                return false;
            }
        }
        return true;
    }

    /** Each purpose by consent with Google's vendor consent, or by legitimate interest with its vendor legitimate interest. */
    private boolean consentedOrLegitimate(int... purposes) {
        // Read once before the loop, because they are the same for every purpose.
        boolean vendorConsent = hasBit("IABTCF_VendorConsents", GOOGLE_VENDOR_ID);
        boolean vendorInterest = hasBit("IABTCF_VendorLegitimateInterests", GOOGLE_VENDOR_ID);
        for (int purpose : purposes) {
            // A purpose fails only when neither the consent pair nor the legitimate interest pair
            // is complete.
            if (!(hasBit("IABTCF_PurposeConsents", purpose) && vendorConsent)
                    && !(hasBit("IABTCF_PurposeLegitimateInterests", purpose) && vendorInterest)) {
                return false;
            }
        }
        return true;
    }

    /** Position n is character n-1; a missing or short string is no consent. */
    private boolean hasBit(String key, int position) {
        // A missing key becomes "", so its length of 0 fails every position. For example,
        // "11111111" has length 8, so position 9 gives false.
        String bits = preferences().getString(key, "");
        return bits.length() >= position && bits.charAt(position - 1) == '1';
    }
}
