/*
 * Gathers device and environment details for the analytics agent: language, screen size, OS
 * version, manufacturer and model, a network class code, IMEI, Android ID, MAC address and a
 * derived ccid identifier. getCcid ties most of these together. It reads the stored "ccid"
 * preference; if that is empty, it SHA-1-hashes a build-derived string, the Android ID and the MAC
 * address, then uppercases and stores the result. Lookups are cached in static fields for the life
 * of the process: the ccid, manufacturer and model caches treat "" as not yet computed, and the
 * others use null. The MAC address source is chosen by API level.
 */
package com.cocos.analytics.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.cocos.analytics.CAAgent;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

public final class DeviceUtils {

    /**
     * Cache variables
     */
    private static String cachedCcid = "";
    private static String cachedManufacturer = "";
    private static String cachedModel = "";
    /**
     * Stays null if the lookup returns null, so the next call tries again.
     */
    private static String cachedAndroidId = null;
    /**
     * Same rule as cachedAndroidId: a null lookup result is not cached.
     */
    private static String cachedMacAddress = null;
    private static String cachedBuildId = null;

    /**
     * 获取设备用户语言
     */
    public static String getLanguage2() {
        String language2 = null;

        Locale locale = Locale.getDefault();
        // Gives the default locale's language code, e.g. "en".
        language2 = locale.getLanguage();
        Logger.logInfo("Language : " + language2);
        if (language2 == null) {
            language2 = "";
        }
        return language2;

    }

    /**
     * 获取设备分辨率
     */
    public static  String getResolution(Context context) {
        String resolution = null;
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // Formatted as width*height in pixels, e.g. "1080*1920".
        resolution = dm.widthPixels + "*" + dm.heightPixels;
        Logger.logInfo("resolution : " + resolution);

        return resolution;
    }

    /**
     * Returns the identifier of the given type ("build", "androidid" or "macaddress");
     * android id and mac address are cached after the first lookup.
     */
    private static String getIdByType(Context context, String type) {
        // Only the three listed types are handled; any other value is logged and yields "".
        switch (type) {
            case "build":
                return getBuildFingerprint();
            case "androidid":
                if (cachedAndroidId != null) {
                    return cachedAndroidId;
                } else {
                    cachedAndroidId = getAndroidId(context);
                    return cachedAndroidId;
                }
            case "macaddress":
                if (cachedMacAddress != null) {
                    return cachedMacAddress;
                } else {
                    cachedMacAddress = getMacAddress(context);
                    return cachedMacAddress;
                }
            default:
                Logger.logError("Requested string unknown " + type);
        }
        return "";
    }

    /**
     * @return this string with first character of sentence capitalized, if already capitalized, this will be returned
     */
    private static String capitalize(String str) {
        // Null or empty input gives ""; "maker" becomes "Maker", and "Maker" is returned
        // unchanged.
        if (str == null || str.length() == 0)
            return "";
        char first = str.charAt(0);
        if (Character.isUpperCase(first))
            return str;
        else
            return Character.toUpperCase(first) + str.substring(1);
    }

    /**
     * Return network type
     */
    public static int getNetworkType(Context ctx) {
        // Return codes: 0 for no permission or no usable network, 1 for Wi-Fi, 2 for
        // GPRS/EDGE/CDMA/1xRTT/iDEN, 3 for the UMTS, HSPA and EVDO family, 4 for LTE, and 5 for
        // any other mobile type.
        if (!CommonUtils.hasPermission(ctx, Manifest.permission.ACCESS_NETWORK_STATE)) {
            CAAgent.sharedInstance().sendError(Manifest.permission.ACCESS_NETWORK_STATE + " permission should be added into AndroidManifest.xml.");
            return 0;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return 0;
        }

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable()) {
            return 0;
        }

        // Wi-Fi is checked first, so when Wi-Fi and mobile are both connected or connecting, the
        // result is 1.
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null) {
            NetworkInfo.State state = wifiInfo.getState();
            if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                return 1;
            }
        }

        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileInfo != null) {
            NetworkInfo.State state = mobileInfo.getState();
            String netMode = mobileInfo.getSubtypeName();
            if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                // The subtype is read from the active network, not from mobileInfo.
                int subType =  activeNetworkInfo.getSubtype();
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return 2;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return 3;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return 4;
                    default:
                        // Subtypes not listed above fall back to the subtype name: TD-SCDMA, WCDMA
                        // and CDMA2000 map to 3, and any other name maps to 5.
                        if(netMode.equalsIgnoreCase("TD-SCDMA") || netMode.equalsIgnoreCase("WCDMA")|| netMode.equalsIgnoreCase("CDMA2000")){
                            return 3;
                        }else {
                            return 5;
                        }
                }
            }
        }
        // Reached when neither Wi-Fi nor mobile is connected or connecting.
        return 0;
    }

    /**
     * Text that describes the device: manufacturer, model and resolution.
     */
    static String getDeviceString(Context context) {
        // The parts are joined with no separator; for example, manufacturer "Maker", model "M1"
        // and resolution "1080*1920" give "MakerM11080*1920".
        return getManufacturer() + getModel() + getResolution(context);
    }

    /**
     * Text that describes the system: OS version and language.
     */
    static String getSystemString() {
        // Joined with no separator, e.g. "13" and "en" give "13en".
        return getOsVersion() + getLanguage2();
    }

    public static String getOsVersion(){
        String osVersion = Build.VERSION.RELEASE;
        Logger.logInfo("OS Version : " + osVersion);
        if (osVersion == null) {
            osVersion = "";
        }
        return osVersion;
    }

    public static String getCurrentTime(){
        try {
            Date date=new Date();
            // Formats the current time in the default time zone; any failure gives "".
            final SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.US);
            return sdf.format(date);
        } catch (final Exception e) {
            return "";
        }
    }

    /**
     * Provides unique ccid
     */
    public static String getCcid(Context ctx) {
        // Lookup order: the in-memory cache, then the "ccid" preference, then a fresh hash that is
        // saved so it survives restarts. The fresh hash joins build, Android ID and MAC with '-'
        // and becomes 40 uppercase hex characters.
        if (cachedCcid.equals("")) {
            try {
                Prefs localPreference = new Prefs(ctx);
                String ccidsPref = localPreference.getString("ccid", "");
                if (!ccidsPref.equals("")) {
                    cachedCcid = ccidsPref;
                } else {
                    cachedCcid = CommonUtils.sha1(getIdByType(ctx, "build") + '-' + getIdByType(ctx, "androidid") +  '-' + getIdByType(ctx, "macaddress")).toUpperCase();
                    localPreference.putString("ccid", cachedCcid);
                }
            } catch (Exception e) {
                // The cache is left as it was, possibly "", so the next call tries again.
                Logger.logException(e);
            }
        }

        return cachedCcid;
    }

    public static String getManufacturer() {
        if (cachedManufacturer.equals("")) {
            // Stored capitalized and trimmed; if the result is "", it is recomputed on the next
            // call.
            cachedManufacturer = (Build.MANUFACTURER == null) ? "" : capitalize(Build.MANUFACTURER).trim();
        }
        return cachedManufacturer;
    }

    /**
     * AndroidId
     */
    public static String getAndroidId(Context ctx) {
        // Can return null; getIdByType caches only non-null results.
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getModel() {
        if (cachedModel.equals("")) {
            // Same caching rule as getManufacturer.
            cachedModel = (Build.MODEL == null) ? "" : capitalize(Build.MODEL).trim();
        }
        return cachedModel;
    }

    /**
     * Imei
     */
    public static String getImei(Context context){
        String imei = "";
        try {
            // Returns "" when READ_PHONE_STATE is not granted, when the device ID is null, or when
            // any exception occurs.
            if (CommonUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                @SuppressLint({"MissingPermission", "HardwareIds"})
                String imeiTmp = tm.getDeviceId();
                imei = imeiTmp == null ? "" : imeiTmp;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return imei;
    }

    /**
     * Mac address fix for 6.0
     */
    private static String getMacFromFile(){
        String mac = null;
        try {
            // Runs cat on the wlan0 address file and keeps the first line, trimmed; returns null
            // when there is no output or reading fails.
            Process process = Runtime.getRuntime().exec("cat " + "/sys/class/net/wlan0/address");
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            String line = "";
            while (line != null) {
                line = input.readLine();
                if (line != null) {
                    mac = line.trim();
                    break;
                }
            }
            return mac;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String getMacFromWifi(Context context) {
        // A null context gives "", a missing WifiInfo gives null, and a non-empty address is
        // uppercased.
        if(context == null) {
            return "";
        }

        @SuppressLint("WifiManagerLeak") WifiManager wifiManager =
                (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = null;
        try {
            wifiInfo = wifiManager.getConnectionInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (wifiInfo == null) {
            return null;
        }
        String macStr = wifiInfo.getMacAddress();
        if (!TextUtils.isEmpty(macStr)) {
            macStr = macStr.toUpperCase(Locale.ENGLISH);
        }
        return macStr;
    }



    private static String getMacFromInterfaces() {
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();

            while (nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                // Only the interface named wlan0 is used. A null hardware address gives "", and no
                // wlan0 interface or a SocketException gives null.
                if (ni.getName().equals("wlan0")) {
                    byte[] macByte = ni.getHardwareAddress();
                    if (macByte == null) {
                        return "";
                    }
                    StringBuilder str = new StringBuilder();
                    for (byte b : macByte) {
                        // Each byte becomes two uppercase hex digits plus a colon, and the
                        // trailing colon is then removed, e.g. "0A:1B:2C:3D:4E:5F".
                        str.append(String.format("%02X:", b));
                    }
                    if (!TextUtils.isEmpty(str)) {
                        str.deleteCharAt(str.length() - 1);
                    }
                    return str.toString();
                }
            }
        } catch (SocketException exception) {
            exception.getMessage();
        }
        return null;
    }

    private static String getMacAddress(Context context){
        String mac = "";
        // Below API 23 the address comes from WifiManager, at API 23 from the sysfs file, and from
        // API 24 on from the network interfaces. A null result appears as "null" when getCcid
        // concatenates it.
        if (Build.VERSION.SDK_INT < 23) {
            mac = getMacFromWifi(context);
        } else if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 24){
            mac = getMacFromFile();
        } else if (Build.VERSION.SDK_INT >= 24){
            mac = getMacFromInterfaces();
        }
        return mac;
    }

    private static String getBuildFingerprint() {
        if (cachedBuildId != null) {
            return cachedBuildId;
        } else {
            StringBuilder sb = new StringBuilder();
            // Each pair is "0" followed by the char whose code equals the field's length mod 10,
            // e.g. a 13-character BOARD gives code 3. Ten pairs make a 20-character string, which
            // is computed once and cached.
            sb.append("0").append((char) (Build.BOARD.length() % 10));
            sb.append("0").append((char) (Build.BRAND.length() % 10));
            sb.append("0").append((char) (Build.CPU_ABI.length() % 10));
            sb.append("0").append((char) (Build.DEVICE.length() % 10));
            sb.append("0").append((char) (Build.MANUFACTURER.length() % 10));
            sb.append("0").append((char) (Build.MODEL.length() % 10));
            sb.append("0").append((char) (Build.PRODUCT.length() % 10));
            sb.append("0").append((char) (Build.TAGS.length() % 10));
            sb.append("0").append((char) (Build.TYPE.length() % 10));
            sb.append("0").append((char) (Build.USER.length() % 10));
            cachedBuildId = sb.toString();
        }
        return cachedBuildId;
    }


}
