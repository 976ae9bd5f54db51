/*
 * Static helpers for the analytics agent: hex MD5 and SHA-1 digests, RSA encryption of text under
 * an embedded public key, permission and network checks, pause-time tracking in Prefs, and posting
 * one encrypted log line over HTTPS. In postLog, the message goes to encrypt, then to
 * encryptWithKey, which encrypts it in 117-byte RSA chunks and URL-safe Base64-encodes the result.
 * That text is then URL-encoded and sent as the POST body. saveSessionTime and isPauseExpired
 * share the "pause_time" preference, which holds seconds since the epoch.
 */
package com.cocos.analytics.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.cocos.analytics.CAAgent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;

public class CommonUtils {

    private int status = 0;

    public CommonUtils() {
        status = 0;
    }

    //将数据md5加密
    public static String md5(String plainText) {
        String mdStr = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the digest of non-ASCII text depends
            // on that charset.
            md.update(plainText.getBytes());
            byte b[] = md.digest();
            int i;
            StringBuffer sb = new StringBuffer();
            for (byte aB : b) {
                // Java bytes are signed, so adding 256 maps them into 0..255; for example, -1
                // becomes 255, which is "ff".
                i = aB;
                if (i < 0) {
                    i += 256;
                }
                // Values below 16 get a leading zero so every byte yields two hex digits, e.g. 10
                // gives "0a"; the 16-byte digest becomes 32 lowercase hex characters.
                if (i < 16) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(i));
            }
            mdStr = sb.toString();
        } catch (Exception e) {
            // On failure the error is passed to CAAgent.sendError and the empty string is
            // returned.
            CAAgent.sharedInstance().sendError(e.getMessage());
        }
        return mdStr;
    }

    public boolean isReady() {
        return true;
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * PKCS#1 v1.5 padding takes 11 bytes of each block, so 117 is the largest plaintext chunk for
     * a 128-byte RSA modulus.
     */
    private static final int MAX_ENCRYPT_BLOCK = 117;

    public static String encryptWithKey(String content, PublicKey key) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);

        // The length is counted in encoded bytes, not characters; each doFinal below encodes the
        // string again and slices those bytes.
        int inputLen = content.getBytes().length;
        int offSet = 0;
        byte[] cache;
        int i = 0;

        // 对数据分段加密
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each chunk is encrypted by its own doFinal call and the ciphertexts are concatenated.
        // For example, 300 bytes give chunks of 117, 117 and 66 at offsets 0, 117 and 234, and the
        // loop ends when offSet reaches 351.
        while (inputLen - offSet > 0) {
            if (inputLen - offSet > MAX_ENCRYPT_BLOCK) {
                cache = cipher.doFinal(content.getBytes(), offSet, MAX_ENCRYPT_BLOCK);
            } else {
                cache = cipher.doFinal(content.getBytes(), offSet, inputLen - offSet);
            }
            out.write(cache, 0, cache.length);
            i++;
            offSet = i * MAX_ENCRYPT_BLOCK;
        }
        byte[] enBytes = out.toByteArray();
        out.close();

        // 加密后的字符串
        return Base64.encodeToString(enBytes, Base64.URL_SAFE);
    }

    /**
     * Returns false when the context is null, when INTERNET or ACCESS_NETWORK_STATE is not
     * granted, when there is no ConnectivityManager, or when no active network is available.
     * Missing permissions are reported through CAAgent.sendError.
     */
    public static boolean isNetworkAvailable(Context context){
        if (context == null)
        {
            CAAgent.sharedInstance().sendError("context is null");
            return false;
        }

        if (!hasPermission(context, Manifest.permission.INTERNET)){
            CAAgent.sharedInstance().sendError(Manifest.permission.INTERNET + " permission should be added into AndroidManifest.xml.");
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null){
            return false;
        }else{
            if (!hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)){
                CAAgent.sharedInstance().sendError(Manifest.permission.ACCESS_NETWORK_STATE + " permission should be added into AndroidManifest.xml.");
                return false;
            }

            final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable()){
                return true;
            }
        }
        // Reached when the active network is null or reports itself unavailable.
        Logger.logVerbose("Network is not available.");
        return false;
    }

    static boolean hasPermission(Context context, String permission){
        if (context == null || permission.equals("")){
            Logger.logVerbose("Incorrect permission");
            return  false;
        }else {
            PackageManager pkgManager = context.getPackageManager();
            // The check is made for this app's own package name.
            return pkgManager.checkPermission(permission, context.getPackageName())
                    == PackageManager.PERMISSION_GRANTED;
        }
    }

    static String sha1(final String string ) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(string.getBytes());

            final StringBuilder builder = new StringBuilder();
            for (final byte b : digest.digest()) {
                // Masking with 0xFF gives the unsigned byte value; SHA-1 yields 20 bytes, so the
                // result has 40 lowercase hex digits.
                final String hex = Integer.toHexString( b & 0xFF );
                if ( hex.length() < 2 ) {
                    builder.append(0);
                }
                builder.append( hex );
            }

            return builder.toString();
        } catch (final NoSuchAlgorithmException e) {
        }

        // Reached only when SHA-1 is unavailable.
        return "";
    }

    public static boolean isPauseExpired(Context context){
        long current = System.currentTimeMillis()/1000L;
        Prefs prefs = new Prefs(context);
        long lastPause = prefs.getLong("pause_time", 0L);
        // Both times are in seconds, and a stored 0 (never saved) never counts as expired. For
        // example, saved 1000 and now 4601 give 3601 > 3600, which is true; exactly 3600 is false.
        return (0 != lastPause) && ((current - lastPause) > 60 * 60);
    }

    public static String encrypt(String data) {
        String encryptedStr = "";
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC9LCzyypg24REurnyflGy2LdFjc63h" +
                    "Bk_69r84\nTAJHlE7x92kUpZBF-7cRf0bFRIRA52OsKlF_ljzCjfOPBE9JfNIq-dwF_rSqns-eyQHPQFd5lY69\n2loz9Mo1p" +
                    "NgElpHuJbfydju7F5KTnQYqviCWompmLKKdzAPcY1AVJfWd-QIDAQAB\n";
            // The key text is URL-safe Base64 of an X.509 public key encoding.
            byte[] keyBytes = Base64.decode(publicKey.getBytes(), Base64.URL_SAFE);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            PublicKey pubKey = kf.generatePublic(keySpec);
            encryptedStr = encryptWithKey(data, pubKey);
        } catch (Exception e) {
            // Any failure is printed and the empty string is returned, so callers never see an
            // exception.
            e.printStackTrace();
            System.out.print("加解密异常");
        }
        return encryptedStr;
    }

    public static void saveSessionTime(Context ctx){
        Prefs localPrefs = new Prefs(ctx);
        long nowTime = System.currentTimeMillis()/1000L;
        // Stores the current time in seconds for isPauseExpired to compare against.
        localPrefs.putLong("pause_time", nowTime);
    }

    /**
     * Returns a new instance only when the server answers 200; any other code or any exception
     * returns null.
     */
    public static CommonUtils postLog(String message){
        Logger.logDebug("post log: " + message);
        HttpsURLConnection regCon = null;
        try {
            String postUrl = "https://logstorage.example/log/v2";
            URL regUrl = new URL(postUrl);
            regCon = (HttpsURLConnection) regUrl.openConnection();
            regCon.setRequestMethod("POST");
            regCon.setRequestProperty("Content-Type","text/plain;charset=UTF-8");
            regCon.setReadTimeout(5000);
            regCon.setConnectTimeout(10000);
            regCon.setDoOutput(true);
            regCon.connect();

            // 获取输出流
            DataOutputStream out = new DataOutputStream(regCon.getOutputStream());

            // If encrypt failed, the body is the URL-encoded empty string.
            out.writeBytes(URLEncoder.encode(encrypt(message), "utf-8"));
            out.flush();
            out.close();

            // getResponseCode blocks until the server responds or the 5-second read timeout
            // expires.
            int regCode = regCon.getResponseCode();

            if (200 == regCode)
            {
                // The response body is read to the end before success is returned.
                BufferedReader reader = new BufferedReader(new InputStreamReader(regCon.getInputStream(), "UTF-8"));
                String lines;
                StringBuilder buf = new StringBuilder();
                while ((lines = reader.readLine()) != null) {
                    buf.append(lines);
                }
                reader.close();
                return new CommonUtils();
            }
            else{
                Logger.logError("response code = " + regCode);
            }
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            // Disconnecting in finally releases the connection on the success, error and exception
            // paths alike.
            if (regCon != null) {
                regCon.disconnect();
            }
        }
        return null;
    }

}
