/*
 * Callback for a button press, passing which kind of button was pressed as an InteractionType.
 */
package com.mivenia.unicornsdk.Interaction;

public interface InteractionInterface {
    void onButtonClick(InteractionType type);
}
