/* Stand-in for Google's User Messaging Platform (an ad consent service whose server can't be reached here). */
package com.google.android.ump;

/** The stand-in shows no form, so it keeps no debug settings. */
public class ConsentRequestParameters {
    public static class Builder {
        public Builder setConsentDebugSettings(ConsentDebugSettings debugSettings) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
