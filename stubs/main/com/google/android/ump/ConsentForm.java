/* Stand-in for Google's User Messaging Platform (an ad consent service whose server can't be reached here). */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        /** error is null when the form ended without one. */
        void onConsentFormDismissed(FormError error);
    }
}
