/*
 * Bridges a Unity game to Android services. A controller is built from a JSON settings string, may
 * run a consent flow through CmpService, and then announces readiness to Unity. Results go back to
 * Unity through UnityPlayer.UnitySendMessage on one game object, with method names from Constants
 * and JSON or short strings as payload: the init event, install referrer data, failed HTTP
 * requests, dialog button choices, consent actions and CMP results. Plain getters return app and
 * device facts, such as version, locale, advertising ID, memory and battery, straight to the
 * caller. The install referrer lookup runs on background threads started during construction.
 */
package com.mivenia.unicornsdk;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;
import com.mivenia.unicornsdk.Interaction.InteractionInterface;
import com.mivenia.unicornsdk.Interaction.InteractionType;
import com.mivenia.unicornsdk.Services.CmpService;
import com.mivenia.unicornsdk.Utils.Constants;

import java.io.IOException;
import java.nio.channels.CompletionHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements InteractionInterface so consent-screen button presses arrive in onButtonClick. One
 * instance holds the request queue, the CMP service and the parsed settings for all later bridge
 * calls.
 */
public class UnicornController implements InteractionInterface {
    /**
     * Used for Volley, the package manager and system services. showAlert and showPopup build
     * dialogs on it, and requestPermissionForNotification casts it to Activity.
     */
    private final Context ctx;
    private final RequestQueue queue;
    private final CmpService cmpService;
    /**
     * Set only after the first PLUGIN_INITIALIZED event has gone out. forwardEvent(String) checks
     * it to drop any later copy of that event.
     */
    private boolean isPluginInitialized;
    /**
     * Stays null if the settings string is not valid JSON. showCmp reads isCmpDebug from it again
     * later.
     */
    private JSONObject sdkSettings;
    private InstallReferrerClient referrerClient;
    /**
     * Public and possibly null. When set, events flagged as external go here instead of to Unity.
     */
    public BackgroundCallback backgroundCallback;

    private UnicornController(Context context, String settings, BackgroundCallback backgroundCallback) {
        this.backgroundCallback = backgroundCallback;
        this.ctx = context;
        // Volley runs queued requests on its own worker threads, so nativeRequest returns without
        // waiting for the network.
        this.queue = Volley.newRequestQueue(context);
        this.cmpService = new CmpService(context);
        try {
            // Once the settings parse, the referrer lookup starts whatever the consent settings
            // say. If parsing throws, the lookup is never started.
            sdkSettings = new JSONObject(settings);
            initReferrerClient();
            // has() is checked first, so a missing key means no consent flow rather than a
            // JSONException. isCmpDebug is read with getBoolean, so an active flow without that
            // key throws into the catch below, which still reports initialization.
            if (sdkSettings.has("isConsentFlowActive") && sdkSettings.getBoolean("isConsentFlowActive")) {
                cmpService.initCmp(sdkSettings.getBoolean("isCmpDebug"), new CompletionHandler<Boolean, String>() {
                    @Override
                    public void completed(Boolean result, String attachment) {
                        // The event is sent before the flag is set because forwardEvent(String)
                        // drops PLUGIN_INITIALIZED once the flag is true. Swapping the two lines
                        // would suppress the only init event. Every branch here follows the same
                        // order.
                        forwardEvent(Constants.PLUGIN_INITIALIZED, false);
                        isPluginInitialized = true;
                    }

                    @Override
                    public void failed(Throwable exc, String attachment) {
                        // A failed CMP init is not reported separately; Unity gets the same init
                        // event as on success.
                        forwardEvent(Constants.PLUGIN_INITIALIZED, false);
                        isPluginInitialized = true;
                    }
                });
            } else {
                forwardEvent(Constants.PLUGIN_INITIALIZED, false);
                isPluginInitialized = true;
            }

        } catch (JSONException e) {
            Log.d(Constants.SDK_TAG, e.toString());
            // Parse errors are only logged. Unity is still told the plugin is ready, and
            // sdkSettings may be null.
            forwardEvent(Constants.PLUGIN_INITIALIZED, false);
            isPluginInitialized = true;
        }
    }

    /**
     * The constructor is private, so instances come only from here. Each call builds a new
     * controller with its own queue and referrer connection, and it sends its own
     * PLUGIN_INITIALIZED because the guard flag belongs to each instance.
     */
    public static UnicornController initializePlugin(Context context, String settings, BackgroundCallback backgroundCallback) {
        return new UnicornController(context, settings, backgroundCallback);
    }

    private void initReferrerClient() {
        // Kept in a field because forwardReferralData, running later on another thread, reads the
        // details from it and closes it.
        referrerClient = InstallReferrerClient.newBuilder(ctx).build();
        (new Thread(() -> referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Only OK leads anywhere. Any other code leaves the client as it is, and Unity
                // gets no referrer message.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        break;
                    // On OK, the details are read on a new thread rather than inside this
                    // callback.
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        (new Thread(() -> forwardReferralData())).start();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
                    case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
                        break;

                }
            }

            // No reconnect is attempted after the service disconnects.
            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        }))).start();
    }

    /**
     * Wraps the name into a one-key JSON object, {"name": eventName}, before routing it.
     */
    private void forwardEvent(String eventName, boolean isExternal) {

        // Drops a second PLUGIN_INITIALIZED from the same instance. Other event names always pass.
        if (eventName.equals(Constants.PLUGIN_INITIALIZED) && isPluginInitialized) {
            Log.d(Constants.SDK_TAG, "Plugin is already initialized");
            return;
        }
        forwardEvent(new JSONObject(new HashMap<String, String>() {
            {
                put("name", eventName);
            }
        }), isExternal);
    }

    private void forwardEvent(JSONObject data, boolean isExternal) {
        try {
            // Goes to Unity unless the event is flagged external and a callback is set. Every call
            // in this class passes false, so these payloads reach Unity.
            if (!isExternal || backgroundCallback == null) {
                UnityPlayer.UnitySendMessage(Constants.UNICORN_GAME_OBJECT, Constants.FORWARD_EVENT, data.toString());
            } else {
                backgroundCallback.onEvent(data.toString());
            }
        } catch (Exception e) {
            Log.e(Constants.SDK_TAG, "forwardEvent: ", e);
        }
    }

    private void forwardReferralData() {
        // Null marks a failed read: a RemoteException leaves it null, and the connection is then
        // closed with nothing sent.
        ReferrerDetails response = null;
        try {
            response = referrerClient.getInstallReferrer();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (response == null) {
            referrerClient.endConnection();
            return;
        }
        String referrerUrl = response.getInstallReferrer();
        long referrerClickTime = response.getReferrerClickTimestampSeconds();
        long appInstallTime = response.getInstallBeginTimestampSeconds();
        boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
        // Each key is added once to a fresh object, so accumulate acts like put here. Both
        // timestamps come from the methods that return seconds.
        JSONObject output = new JSONObject();
        try {
            output.accumulate("referrerUrl", referrerUrl);
            output.accumulate("appInstallTime", appInstallTime);
            output.accumulate("referrerClickTime", referrerClickTime);
            output.accumulate("instantExperienceLaunched", instantExperienceLaunched);
            output.accumulate("installVersion", response.getInstallVersion());
            // The connection is ended after this one-time read on both the success path and the
            // JSON error path.
            UnityPlayer.UnitySendMessage(Constants.UNICORN_GAME_OBJECT, Constants.INSTALL_REFERRER, output.toString());
            referrerClient.endConnection();
        } catch (JSONException e) {
            e.printStackTrace();
            referrerClient.endConnection();
        }
    }

    /**
     * Returns fixed text so the Unity-to-Java call path can be checked. The argument is only
     * logged.
     */
    public String testBridge(String name) {
        Log.d(Constants.SDK_TAG, "testBridge: " + name);
        return Constants.SDK_TAG + " hello from android native sdk.";
    }

    /**
     * Returns null when the package manager cannot find this app's own package. getAppVersion and
     * getAppBuildNumber turn that into an empty string.
     */
    private PackageInfo getPackageInfo() {
        PackageInfo packageInfo;
        try {
            PackageManager manager = ctx.getPackageManager();
            packageInfo = manager.getPackageInfo(
                    ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return packageInfo;
    }

    public String getAppVersion() {
        PackageInfo packageInfo = getPackageInfo();
        if (packageInfo == null) {
            return "";
        }
        return packageInfo.versionName;
    }

    public String getAppBuildNumber() {
        PackageInfo packageInfo = getPackageInfo();
        if (packageInfo == null) {
            return "";
        }
        // From API 28, getLongVersionCode joins versionCodeMajor (upper 32 bits) with versionCode.
        // Older releases only have the int field. With versionCode 42 and no major, both paths
        // give "42".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return String.valueOf(packageInfo.getLongVersionCode());
        }
        return String.valueOf(packageInfo.versionCode);
    }

    public String getLocale() {
        // Returns the BCP 47 tag of the JVM default locale, for example "en-US".
        Locale locale = Locale.getDefault();
        return locale.toLanguageTag();
    }

    public String getGaId() {
        try {
            // A blocking Play services call that its library does not allow on the main thread.
            // Exceptions other than the three caught here reach the caller.
            AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
            // A null ID becomes an empty string, so Unity always receives a string.
            return idInfo.getId() != null ? idInfo.getId() : "";
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
            return "";
        }
    }

    public boolean isLimitAdTrackingEnabled() {
        try {
            AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
            // With no advertising ID it reports false instead of reading the flag.
            return idInfo.getId() != null ? idInfo.isLimitAdTrackingEnabled() : false;
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void requestPermissionForAppTracking() {
        // no-op
    }

    public void requestPermissionForNotification() {
        try {
            // S_V2 is API 32, so this runs only on API 33 and later, where POST_NOTIFICATIONS is a
            // runtime permission.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                // The result goes to the activity's onRequestPermissionsResult with request code
                // 112; this class does not receive it. Exceptions, including a ClassCastException
                // when ctx is not an Activity, are only printed.
                ActivityCompat.requestPermissions((Activity) this.ctx, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 112);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues an asynchronous request and returns at once. A success is only logged; a failure is
     * reported to Unity as FAILED_REQUEST. The method match is case-sensitive, so "get" is sent as
     * POST. A null method makes the String switch throw, which the outer catch absorbs.
     */
    public void nativeRequest(
            String method,
            String url,
            String data,
            String appId,
            String authorization,
            int tryCount
           ) {

        try {
            // unknown methods fall back to POST
            int requestMethod = Request.Method.POST;
            switch (method) {
                case "GET":
                    requestMethod = Request.Method.GET;
                    break;
                case "POST":
                    requestMethod = Request.Method.POST;
                    break;
                case "PUT":
                    requestMethod = Request.Method.PUT;
                    break;
                case "DELETE":
                    requestMethod = Request.Method.DELETE;
                    break;
                case "PATCH":
                    requestMethod = Request.Method.PATCH;
                    break;
            }

            // An anonymous StringRequest subclass, so the headers and raw body below replace
            // Volley's defaults.
            StringRequest stringRequest = new StringRequest(requestMethod, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(Constants.SDK_TAG, "onResponse: " + response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    try {
                        boolean isOffline = error instanceof NoConnectionError;
                        // Stays -1 when Volley got no HTTP response, as happens with a
                        // NoConnectionError.
                        int httpStatusCode = -1;
                        if (error.networkResponse != null) {
                            httpStatusCode = error.networkResponse.statusCode;
                        }

                        JSONObject output = new JSONObject();
                        output.accumulate("url", url);
                        output.accumulate("method", method);
                        output.accumulate("isOffline", isOffline);
                        output.accumulate("statusCode", httpStatusCode);
                        output.accumulate("data", data);
                        // Reports one more than the count it was given. For example, a first
                        // attempt sent with tryCount 0 comes back as 1.
                        output.accumulate("tryCount", tryCount + 1);
                        UnityPlayer.UnitySendMessage(Constants.UNICORN_GAME_OBJECT, Constants.FAILED_REQUEST, output.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.e(Constants.SDK_TAG, "error: " + error);
                }
            }) {

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    // The JSON content type is sent for every method.
                    params.put("Content-Type", "application/json; charset=utf-8");
                    params.put("Authorization", authorization);
                    params.put("App-Id", appId);
                    return params;
                }

                @Override
                public byte[] getBody() {
                    // data becomes the body for every method, GET included, and it must not be
                    // null here.
                    return data.getBytes(StandardCharsets.UTF_8);
                }

            };
            queue.add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a single-button dialog. Only pressing the button sends "ok" to Unity; closing it with
     * back or an outside tap, when cancelable, sends nothing.
     */
    public void showAlert(String title, String body, String positiveButtonTitle, boolean isCancelable) {
        AlertDialog alertDialog;
        // A null or whitespace-only title falls back to "OK".
        positiveButtonTitle = (positiveButtonTitle == null || positiveButtonTitle.trim().isEmpty() ? "OK" : positiveButtonTitle);

        alertDialog = new AlertDialog.Builder(this.ctx)
                .setTitle(title)
                .setMessage(body)
                .setCancelable(isCancelable)
                .setPositiveButton(positiveButtonTitle, (dialog, which) -> UnityPlayer.UnitySendMessage(Constants.UNICORN_GAME_OBJECT, Constants.POPUP_RESULT, "ok"))
                .create();

        alertDialog.setCanceledOnTouchOutside(isCancelable);
        alertDialog.show();
    }

    public void showPopup(String title, String body, String negativeButtonTitle, String positiveButtonTitle) {
        AlertDialog alertDialog;
        // A blank positive title picks the one-button layout; otherwise both buttons are shown.
        if (positiveButtonTitle == null || positiveButtonTitle.trim().isEmpty()) {
            // The single button carries negativeButtonTitle but sits in the positive slot and
            // reports "ok".
            alertDialog = new AlertDialog.Builder(this.ctx)
                    .setTitle(title)
                    .setMessage(body)
                    .setCancelable(false)
                    .setPositiveButton(negativeButtonTitle, (dialog, which) -> UnityPlayer.UnitySendMessage(Constants.UNICORN_GAME_OBJECT, Constants.POPUP_RESULT, "ok"))
                    .create();

        } else {
            // Here the negative button reports "ok" and the positive button reports "cancel", so
            // callers must choose the titles to match.
            alertDialog = new AlertDialog.Builder(this.ctx)
                    .setTitle(title)
                    .setMessage(body)
                    .setCancelable(false)
                    .setNegativeButton(negativeButtonTitle, (dialog, which) -> UnityPlayer.UnitySendMessage(Constants.UNICORN_GAME_OBJECT, Constants.POPUP_RESULT, "ok"))
                    .setPositiveButton(positiveButtonTitle, (dialog, which) -> UnityPlayer.UnitySendMessage(Constants.UNICORN_GAME_OBJECT, Constants.POPUP_RESULT, "cancel"))
                    .create();
        }
        // Neither layout can be cancelled, so a button press is the only way to close it from the
        // UI.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Returns PSS in kB divided by 1000, truncated to an int. It returns 0 when nothing positive
     * was measured and -1 when an exception occurs.
     */
    public int getMemoryUsage() {
        double memoryUsage = 0;
        try {

            ActivityManager activityManager = (ActivityManager) this.ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
            if (runningProcesses.size() == 0) {
                return (int) memoryUsage;
            }

            // Each pass overwrites memoryUsage, so the result comes from the last listed process
            // with positive PSS, not a sum. For example, a last process at 250000 kB gives 250.
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                int pid = processInfo.pid;

                Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(new int[]{pid});
                if (memoryInfoArray[0] != null && memoryInfoArray[0].getTotalPss() > 0) {
                    memoryUsage = memoryInfoArray[0].getTotalPss() / 1000.0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }


        if (memoryUsage <= 0) {
            return 0;
        }

        return (int) memoryUsage;
    }

    // returns Memory Usage Percentage
    public int getMemoryUsagePercentage() {
        try {
            // Reuses getMemoryUsage. Both its 0 and its -1 map to 0 here.
            double usage = getMemoryUsage();
            if (usage <= 0) {
                return 0;
            }
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager am = (ActivityManager) this.ctx.getSystemService(Context.ACTIVITY_SERVICE);
            am.getMemoryInfo(mi);
            if (mi.totalMem <= 0) {
                return 0;
            }

            // Usage is in kB/1000 while the total is in MiB (bytes/1048576). Example: usage 250
            // becomes 25000, a 4 GiB total gives 4096, and integer division gives 25000/4096 = 6.
            usage *= 100;
            double totalMem = mi.totalMem / 1048576.0;
            return ((int) usage) / (int) totalMem;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when an exception was caught above.
        return -1;
    }

    /**
     * firstInstallTime is in milliseconds since the epoch.
     */
    public long getFirstInstallTime() {
        return getPackageInfo().firstInstallTime;
    }

    @Override
    public void onButtonClick(InteractionType type) {
        String action = null;
        // Only these two types are mapped. Any other type leaves action null, and nothing is sent.
        switch (type) {
            case TOS_ACCEPT:
                action = "TOS_ACCEPT";
                break;
            case RETRY_CONNECTION:
                action = "RETRY_CONNECTION";
                break;
        }
        if (action != null) {
            UnityPlayer.UnitySendMessage(Constants.UNICORN_GAME_OBJECT, Constants.USER_CONSENT_ACTION, action);
        }
    }

    public float getBatteryLevel() {

        // Registering a null receiver returns the last sticky battery broadcast without keeping a
        // registration.
        Intent batteryIntent = this.ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra("level", -1);
        int scale = batteryIntent.getIntExtra("scale", -1);

        // Returns a fraction, not a percentage: level 57 with scale 100 gives 0.57.
        return (float) level / scale;
    }

    /**
     * Both outcomes forward the JSON that CmpService supplies to Unity unchanged. If isCmpDebug
     * cannot be read, the JSONException is printed and no CMP is shown.
     */
    public void showCmp() {
        if (this.cmpService != null) {
            try {
                this.cmpService.showCmp(sdkSettings.getBoolean("isCmpDebug"), new CompletionHandler<Boolean, JSONObject>() {
                    @Override
                    public void completed(Boolean result, JSONObject attachment) {
                        forwardEvent(attachment, false);
                    }

                    @Override
                    public void failed(Throwable exc, JSONObject attachment) {
                        forwardEvent(attachment, false);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The consent queries from here down are answered entirely by CmpService. This class adds no
     * caching or checks.
     */
    public boolean hasSupportedCmp() {
        return this.cmpService.hasSupportedCmp();
    }

    public boolean isGDPR() {
        return this.cmpService.isGDPR();
    }

    public boolean canShowAds() {
        return this.cmpService.canShowAds();
    }

    public boolean canShowPersonalizedAds() {
        return this.cmpService.canShowPersonalizedAds();
    }

    public boolean canTrackAnalytics() {
        return this.cmpService.canTrackAnalytics();
    }

}
