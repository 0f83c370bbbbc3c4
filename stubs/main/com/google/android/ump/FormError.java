/* Stand-in for Google's User Messaging Platform (an ad consent service whose server can't be reached here). */
package com.google.android.ump;

public class FormError {
    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
