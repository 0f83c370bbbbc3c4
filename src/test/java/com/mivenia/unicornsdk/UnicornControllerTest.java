/*
 * Robolectric tests of UnicornController as Unity sees it. Each test reads the (object, method,
 * payload) arrays that UnityPlayer records, through received(). The tests cover plugin start-up,
 * app details, the advertising ID, notification permission, HTTP requests against a local server,
 * dialogs, consent buttons, the CMP events and the TCF consent checks. Each consent case writes
 * the TCF keys to SharedPreferences before it creates the controller.
 */
package com.mivenia.unicornsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.mivenia.unicornsdk.Interaction.InteractionType;
import com.mivenia.unicornsdk.Utils.Constants;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import device.Device;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UnicornControllerTest {
    /**
     * Turns on the consent flow and CMP debug mode.
     */
    private static final String SETTINGS = "{\"isConsentFlowActive\": true, \"isCmpDebug\": true}";
    private Activity activity;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private List<String> received(String method) {
        // Index 1 is the Unity method and index 2 the payload; the stream keeps the order in which
        // messages arrived.
        return UnityPlayer.messages.stream().filter(m -> m[1].equals(method)).map(m -> m[2]).collect(Collectors.toList());
    }

    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs any work the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void everyInitPathReportsPluginInitializedOnce() {
        // The cases include input that is not JSON and a consent flow without debug mode; each
        // must forward PluginInitialized exactly once. The settings string serves as the assertion
        // message, so a failure names the case.
        for (String settings : new String[]{SETTINGS, "{}", "not json", "{\"isConsentFlowActive\": true}"}) {
            UnityPlayer.messages.clear();
            UnicornController.initializePlugin(activity, settings, null);
            assertEquals(settings, List.of("{\"name\":\"PluginInitialized\"}"), received(Constants.FORWARD_EVENT));
        }
    }

    @Test
    public void answersTheBridgeAndDescribesTheApp() {
        UnicornController unicorn = UnicornController.initializePlugin(activity, SETTINGS, null);
        assertEquals("UnicornSDK hello from android native sdk.", unicorn.testBridge("Unity"));
        assertEquals("1.0.7", unicorn.getAppVersion());
        assertEquals("7", unicorn.getAppBuildNumber());
        Locale.setDefault(Locale.GERMANY);
        // Read after the default locale changes, so the locale is read at call time; the format is
        // language-COUNTRY with a hyphen.
        assertEquals("de-DE", unicorn.getLocale());
    }

    @Test
    public void advertisingIdIsKeptAndLimitFlagFollowsTheDevice() {
        UnicornController unicorn = UnicornController.initializePlugin(activity, SETTINGS, null);
        String id = unicorn.getGaId();
        // 36 is the length of a hyphenated UUID string.
        assertEquals(36, id.length());
        assertEquals(id, unicorn.getGaId());
        assertFalse(unicorn.isLimitAdTrackingEnabled());
        // commit() writes synchronously, so the next call already sees the limit flag.
        activity.getSharedPreferences("advertising_id", 0).edit().putBoolean("limit_ad_tracking", true).commit();
        assertTrue(unicorn.isLimitAdTrackingEnabled());
    }

    @Test
    public void requestsTheNotificationPermission() {
        UnicornController.initializePlugin(activity, SETTINGS, null).requestPermissionForNotification();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void nativeRequestSendsHeadersAndBodyAndReportsFailures() throws Exception {
        LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port. The handler records the method, the content
        // type, the Authorization and App-Id headers and the body on one line. It answers /fail
        // with 500, and any other path with 200 and the two-byte body "{}".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + exchange.getRequestHeaders().getFirst("Authorization") + " " + exchange.getRequestHeaders().getFirst("App-Id")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        UnicornController unicorn = UnicornController.initializePlugin(activity, SETTINGS, null);
        // The recorded line shows the argument order: the fourth argument arrives as App-Id and
        // the fifth as Authorization.
        unicorn.nativeRequest("PUT", url + "/ok", "{\"coins\":5}", "app-1", "Bearer t", 0);
        assertEquals("PUT application/json; charset=utf-8 Bearer t app-1 {\"coins\":5}", seen.poll(10, TimeUnit.SECONDS));
        // An unknown method name is sent as POST.
        unicorn.nativeRequest("FETCH", url + "/ok", "x", "app-1", "Bearer t", 0);
        assertTrue(seen.poll(10, TimeUnit.SECONDS).startsWith("POST "));

        // The last argument is the retry count: 2 retries give a tryCount of 3 in the failure
        // report.
        unicorn.nativeRequest("GET", url + "/fail", "", "app-1", "Bearer t", 2);
        JSONObject failure = new JSONObject(Device.awaitUnity(Constants.FAILED_REQUEST));
        assertEquals(url + "/fail", failure.getString("url"));
        assertEquals("GET", failure.getString("method"));
        assertEquals(500, failure.getInt("statusCode"));
        // The server answered, even though it answered with 500, so this is not an offline
        // failure.
        assertFalse(failure.getBoolean("isOffline"));
        assertEquals(3, failure.getInt("tryCount"));

        server.stop(0);
        // The messages are cleared so that awaitUnity cannot return the earlier 500 failure.
        UnityPlayer.messages.clear();
        unicorn.nativeRequest("POST", url + "/ok", "{}", "app-1", "Bearer t", 0);
        failure = new JSONObject(Device.awaitUnity(Constants.FAILED_REQUEST));
        assertTrue(failure.getBoolean("isOffline"));
        // With the server stopped, no status arrives: statusCode is -1 and isOffline is true.
        assertEquals(-1, failure.getInt("statusCode"));
    }

    @Test
    public void alertAndPopupButtonsReportToUnity() {
        UnicornController unicorn = UnicornController.initializePlugin(activity, SETTINGS, null);
        unicorn.showAlert("Title", "Body", " ", true);
        // A blank button text is replaced by "OK".
        assertEquals("OK", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        unicorn.showPopup("Title", "Body", "Collect", "Later");
        click(AlertDialog.BUTTON_NEGATIVE);
        unicorn.showPopup("Title", "Body", "Collect", "Later");
        click(AlertDialog.BUTTON_POSITIVE);
        unicorn.showPopup("Title", "Body", "Close", null);
        // With a null second button, the popup's one button carries the given text.
        assertEquals("Close", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("ok", "ok", "cancel", "ok"), received(Constants.POPUP_RESULT));
    }

    @Test
    public void consentButtonsReportTheirAction() {
        UnicornController unicorn = UnicornController.initializePlugin(activity, SETTINGS, null);
        unicorn.onButtonClick(InteractionType.TOS_ACCEPT);
        unicorn.onButtonClick(InteractionType.RETRY_CONNECTION);
        // Each interaction is forwarded as its enum constant's name, in call order.
        assertEquals(List.of("TOS_ACCEPT", "RETRY_CONNECTION"), received(Constants.USER_CONSENT_ACTION));
    }

    @Test
    public void showCmpForwardsItsEndAndNeedsAnActivityAndIsCmpDebug() {
        // Each initialisation forwards PluginInitialized, at indexes 0, 2 and 3. The first showCmp
        // adds CmpClosed at index 1. The "{}" controller's showCmp adds nothing. The Application
        // context has no Activity, so its showCmp adds CmpFailed at index 4, for 5 events in all.
        UnicornController.initializePlugin(activity, SETTINGS, null).showCmp();
        UnicornController.initializePlugin(activity, "{}", null).showCmp();
        UnicornController.initializePlugin(RuntimeEnvironment.getApplication(), "{\"isCmpDebug\": false}", null).showCmp();
        List<String> events = received(Constants.FORWARD_EVENT);
        assertEquals("{\"name\":\"CmpClosed\"}", events.get(1));
        assertEquals("{\"name\":\"CmpFailed\",\"error\":\"The CMP needs an Activity\"}", events.get(4));
        assertEquals(5, events.size());
    }

    private UnicornController consent(String purposes, String interests, String vendors, String vendorInterests) {
        // All six keys are overwritten on every call, so one case's strings never carry over into
        // the next case.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("IABTCF_CmpSdkID", 300)
                .putInt("IABTCF_gdprApplies", 1).putString("IABTCF_PurposeConsents", purposes)
                .putString("IABTCF_PurposeLegitimateInterests", interests).putString("IABTCF_VendorConsents", vendors)
                .putString("IABTCF_VendorLegitimateInterests", vendorInterests).commit();
        return UnicornController.initializePlugin(activity, "{}", null);
    }

    private static String google(char bit) {
        // 754 zeros followed by the bit puts the bit at position 755, Google's vendor position in
        // CmpService.
        return "0".repeat(754) + bit;
    }

    private static void assertChecks(UnicornController unicorn, boolean ads, boolean personalized, boolean analytics) {
        assertEquals(ads, unicorn.canShowAds());
        assertEquals(personalized, unicorn.canShowPersonalizedAds());
        assertEquals(analytics, unicorn.canTrackAnalytics());
    }

    @Test
    public void withoutGdprEverythingIsAllowed() {
        // No TCF keys are stored here, so gdprApplies reads as 0 and every check is allowed.
        UnicornController unicorn = UnicornController.initializePlugin(activity, "{}", null);
        assertFalse(unicorn.hasSupportedCmp());
        assertFalse(unicorn.isGDPR());
        assertChecks(unicorn, true, true, true);
    }

    @Test
    public void gdprChecksFollowTheTcfPurposesAndGoogle() {
        // All ten purposes are consented together with Google's vendor consent, which satisfies
        // every purpose list the checks use.
        UnicornController unicorn = consent("1111111111", "", google('1'), "");
        assertTrue(unicorn.hasSupportedCmp());
        assertTrue(unicorn.isGDPR());
        assertChecks(unicorn, true, true, true);
        // Purposes 2, 7, 9, 10 by legitimate interest: ads, but nothing personalized.
        assertChecks(consent("1000000110", "0100001011", "", google('1')), true, false, true);
        // Legitimate interest counts only with Google's vendor legitimate interest.
        assertChecks(consent("1000000110", "0100001011", "", ""), false, false, true);
        // Consent without Google's vendor consent.
        assertChecks(consent("1111111111", "", google('0'), ""), false, false, true);
        // A short string is no consent.
        assertChecks(consent("11111111", "", google('1'), ""), false, false, false);
    }
}
