/*
 * Robolectric tests of the controller's device calls: whether the install referrer reaches Unity,
 * and the memory, battery and first install time readings. Each test starts from a fresh Activity
 * and an empty record of Unity messages.
 */
package com.mivenia.unicornsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mivenia.unicornsdk.Utils.Constants;
import com.unity3d.player.UnityPlayer;

import device.Device;
import device.PlayStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private Activity activity;

    @Before
    public void setUp() {
        // The message list is static, so clearing it keeps earlier tests' messages from satisfying
        // awaitUnity.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void installReferrerReachesUnityOnlyWithThePlayStore() throws Exception {
        UnicornController.initializePlugin(activity, "{}", null);
        // No Play Store is installed yet, so awaitUnity polls until it runs out and returns null.
        assertNull(Device.awaitUnity(Constants.INSTALL_REFERRER));

        // The click time of 100 and the install begin time of 200 come back as referrerClickTime
        // and appInstallTime in the JSON below.
        PlayStore.install(activity.getApplication(), "utm_source=ad", 100, 200, true, "1.0.7");
        UnicornController.initializePlugin(activity, "{}", null);
        assertEquals("{\"referrerUrl\":\"utm_source=ad\",\"appInstallTime\":200,\"referrerClickTime\":100,"
                + "\"instantExperienceLaunched\":true,\"installVersion\":\"1.0.7\"}", Device.awaitUnity(Constants.INSTALL_REFERRER));
    }

    @Test
    public void reportsMemoryBatteryAndFirstInstallTime() {
        Device.setTotalMemory(activity, 1L << 30);
        Device.setBattery(activity, 45, 100);
        Device.setFirstInstallTime(activity, 1700000000000L);
        UnicornController unicorn = UnicornController.initializePlugin(activity, "{}", null);
        int usage = unicorn.getMemoryUsage();
        assertTrue(usage > 0);
        int percentage = unicorn.getMemoryUsagePercentage();
        // The total is 1 GiB, or 1024 MB. If usage is 100 MB, the bound is 100 * 100 / 1024 + 5 =
        // 14 percent, with the 5 allowing for rounding.
        assertTrue(percentage > 0 && percentage <= usage * 100 / 1024 + 5);
        // A level of 45 on a scale of 100 gives 0.45.
        assertEquals(0.45f, unicorn.getBatteryLevel(), 0.0001f);
        assertEquals(1700000000000L, unicorn.getFirstInstallTime());
    }
}
