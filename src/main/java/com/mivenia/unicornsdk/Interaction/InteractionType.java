/*
 * The two kinds of button press that an InteractionInterface reports.
 */
package com.mivenia.unicornsdk.Interaction;

public enum InteractionType {
    TOS_ACCEPT,
    RETRY_CONNECTION
}
