/*
 * Plays the Unity host in one Robolectric run and prints what each controller call returns. It
 * first sets up the device: a Play Store whose referrer service answers fixed details, a battery
 * level, a first install time and total memory. Then it starts the plugin with the settings
 * property and a callback that prints events, reads every getter, clicks a popup button and opens
 * the CMP. At the end it waits on the main looper for the install referrer.
 */
package com.mivenia.unicornsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.mivenia.unicornsdk.Utils.Constants;

import device.Device;
import device.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: does Unity's part on a Robolectric device. Run it with
 * mvn -B test -Dtest=UnityHostExample -Dsettings='{"isConsentFlowActive": true, "isCmpDebug": true}'
 * and, for the device, -Dreferrer=... -Dbattery=... (a level out of 100).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        long now = System.currentTimeMillis();
        // The referrer service takes seconds: the click is 60 seconds ago and the install began 30
        // seconds ago.
        PlayStore.install(activity.getApplication(), System.getProperty("referrer", "utm_source=example&utm_medium=banner"),
                now / 1000 - 60, now / 1000 - 30, false, "1.0.7");
        // The property is parsed as a level on a scale of 100; text that is not a number throws
        // NumberFormatException.
        Device.setBattery(activity, Integer.parseInt(System.getProperty("battery", "80")), 100);
        Device.setFirstInstallTime(activity, now);
        // The JVM's maximum heap serves as total memory, so the printed percentage is relative to
        // that heap.
        Device.setTotalMemory(activity, Runtime.getRuntime().maxMemory());

        String settings = System.getProperty("settings", "{\"isConsentFlowActive\": true, \"isCmpDebug\": true}");
        UnicornController unicorn = UnicornController.initializePlugin(activity, settings,
                data -> System.out.println("BackgroundCallback <- " + data));
        System.out.println("testBridge: " + unicorn.testBridge("Unity"));
        System.out.println("app version " + unicorn.getAppVersion() + ", build " + unicorn.getAppBuildNumber()
                + ", locale " + unicorn.getLocale());
        System.out.println("advertising ID " + unicorn.getGaId() + ", limit ad tracking " + unicorn.isLimitAdTrackingEnabled());
        System.out.println("memory " + unicorn.getMemoryUsage() + " MB, " + unicorn.getMemoryUsagePercentage()
                + "% of the total; battery " + unicorn.getBatteryLevel() + "; first install time " + unicorn.getFirstInstallTime());
        System.out.println("consent: CMP " + unicorn.hasSupportedCmp() + ", GDPR " + unicorn.isGDPR() + ", ads " + unicorn.canShowAds()
                + ", personalized ads " + unicorn.canShowPersonalizedAds() + ", analytics " + unicorn.canTrackAnalytics());

        unicorn.showPopup("Daily bonus", "Collect your coins?", "Collect", "Later");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper delivers the click's result before showCmp runs.
        shadowOf(Looper.getMainLooper()).idle();
        unicorn.showCmp();
        // The return value is ignored; the call keeps the run going while the main looper delivers
        // the referrer.
        Device.awaitUnity(Constants.INSTALL_REFERRER);
    }
}
