/*
 * Checks the ids and device details from DeviceUtils and DeviceInfo on Robolectric's device,
 * handing the fresh application to CAAgent before each test.
 */
package com.cocos.analytics.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.cocos.analytics.CAAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private Context context;

    @Before
    public void initAgent() {
        context = RuntimeEnvironment.getApplication();
        CAAgent.sharedInstance().init(context);
    }

    @Test
    public void idsAreKeptAndSessionIdsAreNew() {
        // The ccid is 40 uppercase hex digits and is saved under ccid in Prefs, and a second call
        // returns the saved value.
        String ccid = DeviceUtils.getCcid(context);
        assertTrue(ccid.matches("[0-9A-F]{40}"));
        assertEquals(ccid, new Prefs(context).getString("ccid", ""));
        assertEquals(ccid, DeviceUtils.getCcid(context));

        // Session ids are 32 lowercase hex digits, each call makes a new one, and getSessionId
        // returns the latest.
        String first = DeviceInfo.generateSessionId(context);
        String second = DeviceInfo.generateSessionId(context);
        assertTrue(second.matches("[0-9a-f]{32}"));
        assertNotEquals(first, second);
        assertEquals(second, DeviceInfo.getSessionId());
    }

    @Test
    public void uniqueIdIsTheAndroidId() {
        // Both getters return the ANDROID_ID setting unchanged.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", DeviceUtils.getAndroidId(context));
        assertEquals("a1b2c3d4e5f60718", DeviceInfo.getUniqueId(context));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void deviceDetailsHaveTheirForms() {
        // At xxhdpi one dp is three pixels, so 360 by 640 dp gives 1080*1920, with the width
        // first.
        assertEquals("1080*1920", DeviceUtils.getResolution(context));
        // Robolectric's device names both "robolectric".
        assertEquals("Robolectric", DeviceUtils.getManufacturer());
        assertEquals("Robolectric", DeviceUtils.getModel());
        assertTrue(DeviceUtils.getCurrentTime().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        // Both come back as empty strings here, not null.
        assertEquals("", DeviceUtils.getImei(context));
        assertEquals("", DeviceInfo.getSubscriberId(context));
    }
}
