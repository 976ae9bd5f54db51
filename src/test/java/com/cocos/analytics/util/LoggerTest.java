/*
 * Checks which Logger levels reach the CocosAnalytics tag with logging off and with it on, and
 * that each message gets the "==> " prefix.
 */
package com.cocos.analytics.util;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    private static void logAll() {
        Logger.logInfo("info");
        Logger.logDebug("debug");
        Logger.logVerbose("verbose");
        Logger.logError("error");
    }

    @Test
    public void onlyErrorsAreLoggedWhileLoggingIsOff() {
        // With logging off, only logError writes.
        Logger.setLoggingEnabled(false);
        logAll();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CocosAnalytics");
        assertEquals(1, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("==> error", logs.get(0).msg);

        // Clearing the log makes the counts below cover only the second round; enabling logging
        // writes its own info line first, so four calls give five entries, in call order.
        ShadowLog.clear();
        Logger.setLoggingEnabled(true);
        logAll();
        logs = ShadowLog.getLogsForTag("CocosAnalytics");
        assertEquals(5, logs.size());
        assertEquals("==> enableLogging: true", logs.get(0).msg);
        assertEquals(Log.INFO, logs.get(1).type);
        assertEquals(Log.DEBUG, logs.get(2).type);
        assertEquals(Log.VERBOSE, logs.get(3).type);
        assertEquals(Log.ERROR, logs.get(4).type);
    }
}
