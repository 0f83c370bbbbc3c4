package com.mivenia.unicornsdk;

/** Receives external events as JSON instead of Unity, when set on the controller. */
public interface BackgroundCallback {
    void onEvent(String data);
}
