/*
 * Tests CommonUtils and the network check in DeviceUtils under Robolectric. It covers the MD5 hex
 * form, RSA encryption split into blocks, posting a log to the HTTPS log storage server that
 * LogStorage.start runs, the one-hour pause check kept in Prefs, and connectivity read from the
 * active network. Each test first hands the fresh application to CAAgent, because the library
 * reads its context there.
 */
package com.cocos.analytics.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.LogStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    private Context context;

    @Before
    public void initAgent() {
        context = RuntimeEnvironment.getApplication();
        CAAgent.sharedInstance().init(context);
    }

    /**
     * Every character is ASCII, so the byte count equals length and the block counts below follow
     * from it directly.
     */
    private static String text(int length) {
        char[] chars = new char[length];
        Arrays.fill(chars, 'x');
        return new String(chars);
    }

    @Test
    public void md5GivesTheKnownDigest() {
        // 0c needs its leading zero and c1 is a negative byte.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", CommonUtils.md5("a"));
    }

    @Test
    public void encryptionSplitsTheTextIntoRsaBlocks() throws Exception {
        // A 1024-bit key gives 128-byte RSA blocks, and PKCS#1 padding leaves room for at most 117
        // plain bytes in each, so 300 bytes need three blocks (117, 117 and 66), which is 384
        // encrypted bytes.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String plain = text(300);

        byte[] blocks = Base64.decode(CommonUtils.encryptWithKey(plain, pair.getPublic()), Base64.URL_SAFE);
        assertEquals(3 * 128, blocks.length);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
        // Decrypting each 128-byte block on its own and joining the results gives back the text,
        // so the blocks are independent and in order.
        for (int offset = 0; offset < blocks.length; offset += 128) {
            decrypted.write(cipher.doFinal(blocks, offset, 128));
        }
        assertArrayEquals(plain.getBytes(), decrypted.toByteArray());

        // With the built-in key, 200 bytes take two blocks (117 and 83); the pattern admits the
        // URL-safe Base64 alphabet, padding and line breaks.
        String encrypted = CommonUtils.encrypt(text(200));
        assertTrue(encrypted.matches("[A-Za-z0-9_=\\n-]+"));
        assertEquals(2 * 128, Base64.decode(encrypted, Base64.URL_SAFE).length);
    }

    @Test
    public void postLogSendsTheEncryptedMessage() throws Exception {
        // The old log is deleted first, so the file holds only what this test posts.
        LogStorage.LOG.delete();
        Process server = LogStorage.start();
        try {
            assertNotNull(CommonUtils.postLog("hello log storage"));
            // An empty message gives null and sends nothing, so exactly one body reaches the log.
            assertNull(CommonUtils.postLog(""));
        } finally {
            server.destroy();
            server.waitFor();
        }
        List<String> stored = Files.readAllLines(LogStorage.LOG.toPath());
        assertEquals(1, stored.size());
        // The stored body is URL-encoded Base64; decoded, it is a single 128-byte block, since the
        // short message fits in 117 bytes.
        String body = URLDecoder.decode(stored.get(0), "utf-8");
        assertTrue(body.matches("[A-Za-z0-9_=\\n-]+"));
        assertEquals(128, Base64.decode(body, Base64.URL_SAFE).length);
    }

    @Test
    public void pauseExpiresAfterAnHour() {
        assertFalse(CommonUtils.isPauseExpired(context));
        // pause_time is in seconds, and 3601 seconds back is just over an hour, so the pause
        // counts as expired; after saveSessionTime the check reads false again.
        new Prefs(context).putLong("pause_time", System.currentTimeMillis() / 1000L - 3601);
        assertTrue(CommonUtils.isPauseExpired(context));
        CommonUtils.saveSessionTime(context);
        assertFalse(CommonUtils.isPauseExpired(context));
    }

    @Test
    public void networkChecksFollowTheActiveNetwork() {
        ShadowConnectivityManager connectivity = shadowOf(context.getSystemService(ConnectivityManager.class));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setActiveNetworkInfo(wifi);
        assertTrue(CommonUtils.isNetworkAvailable(context));
        assertEquals(1, DeviceUtils.getNetworkType(context));

        NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        // The Wi-Fi entry is dropped so that the LTE network is the only one connected; LTE
        // reports type 4 where Wi-Fi reported 1, and no active network reports 0.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, lte);
        connectivity.setActiveNetworkInfo(lte);
        assertTrue(CommonUtils.isNetworkAvailable(context));
        assertEquals(4, DeviceUtils.getNetworkType(context));

        connectivity.setActiveNetworkInfo(null);
        assertFalse(CommonUtils.isNetworkAvailable(context));
        assertEquals(0, DeviceUtils.getNetworkType(context));

        // Clearing the log first makes the null-context error the first CocosAnalytics entry.
        ShadowLog.clear();
        assertFalse(CommonUtils.isNetworkAvailable(null));
        assertEquals("==> context is null", ShadowLog.getLogsForTag("CocosAnalytics").get(0).msg);
    }
}
