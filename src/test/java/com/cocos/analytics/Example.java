package com.cocos.analytics;

import android.content.Context;
import android.provider.Settings;

import com.cocos.analytics.util.CommonUtils;
import com.cocos.analytics.util.DeviceInfo;
import com.cocos.analytics.util.DeviceUtils;
import com.cocos.analytics.util.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * How an app uses the library, with Robolectric as the app's host; the log storage stand-in takes
 * the posted line. Not a test, and the test command leaves it out: run it with
 * mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Sends the library's android Log lines to standard output.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        // The device's part: a real device always has an ANDROID_ID.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a1b9e8d7c60");
        Process server = LogStorage.start();
        try {
            // The app's part.
            CAAgent.sharedInstance().init(context);
            // Turned on after init, so info and debug lines show as well as errors.
            Logger.setLoggingEnabled(true);
            System.out.println("unique id: " + DeviceInfo.getUniqueId(context));
            System.out.println("ccid: " + DeviceUtils.getCcid(context));
            System.out.println("session id: " + DeviceInfo.generateSessionId(context));
            System.out.println("network type: " + DeviceUtils.getNetworkType(context));
            System.out.println("resolution: " + DeviceUtils.getResolution(context));
            CommonUtils posted = CommonUtils.postLog("example started at " + DeviceUtils.getCurrentTime());
            // postLog gives null when nothing was stored.
            System.out.println("postLog: " + (posted == null ? "null, not stored" : "stored"));
        } finally {
            // waitFor makes sure the process has ended and freed port 443 before the JVM goes on.
            server.destroy();
            server.waitFor();
        }
    }
}
