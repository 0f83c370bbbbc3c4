package com.mivenia.unicornsdk.Utils;

/** Names shared with the Unity side: the log tag, the game object, its methods and the events. */
public final class Constants {
    public static final String SDK_TAG = "UnicornSDK";
    public static final String UNICORN_GAME_OBJECT = "UnicornSDK";

    // Unity methods on UNICORN_GAME_OBJECT.
    public static final String FORWARD_EVENT = "ForwardEvent";
    public static final String INSTALL_REFERRER = "InstallReferrer";
    public static final String FAILED_REQUEST = "FailedRequest";
    public static final String POPUP_RESULT = "PopupResult";
    public static final String USER_CONSENT_ACTION = "UserConsentAction";

    // Event names sent through FORWARD_EVENT.
    public static final String PLUGIN_INITIALIZED = "PluginInitialized";
    public static final String CMP_CLOSED = "CmpClosed";
    public static final String CMP_FAILED = "CmpFailed";

    private Constants() {
    }
}
