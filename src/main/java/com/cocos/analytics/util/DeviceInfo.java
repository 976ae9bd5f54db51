/*
 * Keeps process-wide device, app and network details in static fields and derives identifiers and
 * local IP addresses from Android system services. Plain fields such as channel, model and OS
 * version are only cached here, and each getter returns "" until its setter is called. getUniqueId
 * and getVersionCode fill their caches on first success and reuse them afterwards.
 * generateSessionId stores each new id for getSessionId. The IP helpers pick an address by the
 * type of the active network and feed getMacFromInterface, which getUniqueId uses as one of its
 * fallbacks.
 */
package com.cocos.analytics.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class DeviceInfo {
    private static String channel = "";
    /**
     * -1 marks a code not yet read. While it stays -1, getVersionCode retries the lookup on every
     * call.
     */
    private static int versionCode = -1;
    private static String macAddress = "";
    private static String imsi = "";
    private static String deviceModel = "";
    private static String osVersion = "";
    private static String appVersion = "";
    private static String ipAddress = "";
    private static String deviceId = "";
    private static String sessionId = "";
    private static String uniqueId = "";

    /**
     * Counts the session ids generated in this process and is mixed into each hash.
     */
    private static long sessionCounter = 0;
    public static String getChannel() {
        return channel;
    }
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
    public static void setChannel(String channel) {
        DeviceInfo.channel = channel;
    }
    public static String getDeviceModel() {
        return deviceModel;
    }
    /**
     * Tries, in order, the cached value, the "_UniqueID" preference, the system ANDROID_ID, the
     * MAC of the interface holding the local IP, and finally an MD5 of device strings plus a
     * random number. Only that last random id is written to preferences. The other sources are
     * cached in memory for this process only.
     */
    public static String getUniqueId(Context context) {
        if(uniqueId.length() > 0) {
            return uniqueId;
        }
        uniqueId = new Prefs(context).getString("_UniqueID", "");
        if (uniqueId.length() > 0) {
            return uniqueId;
        }
        uniqueId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        if(uniqueId.length() > 0) {
            return uniqueId;
        }
        uniqueId = getMacFromInterface(context);
        if(uniqueId.length() > 0) {
            return  uniqueId;
        }
        uniqueId = CommonUtils.md5(DeviceUtils.getDeviceString(context) + DeviceUtils.getSystemString() + Math.random());
        new Prefs(context).putString("_UniqueID", uniqueId);
        return  uniqueId;
    }
    public static void setDeviceModel(String deviceModel) {
        DeviceInfo.deviceModel = deviceModel;
    }
    public static int getVersionCode(Context context) {
        if (context == null) {
            Logger.logVerbose("context is null");
            return -1;
        }
        if (versionCode == -1) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionCode = info.versionCode;
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        return versionCode;
    }
    public static String getMacAddress() {
        return macAddress;
    }
    public static void setMacAddress(String macAddress) {
        DeviceInfo.macAddress = macAddress;
    }
    public static String getImsi() {
        return imsi;
    }
    /**
     * Returns the subscriber id from TelephonyManager. It returns "" when READ_PHONE_STATE is not
     * granted, when the call throws a RuntimeException such as a SecurityException, or when it
     * returns null.
     */
    public static String getSubscriberId(Context context) {
        String id = "";
        try
        {
            if(!CommonUtils.hasPermission(context,"android.permission.READ_PHONE_STATE"))
            {
                return id;
            }
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            id = telephonyManager.getSubscriberId() ;
        }
        catch (RuntimeException e)
        {

        }
        finally
        {
            // Runs on every path, so the caller never gets null.
            if (id == null) {
                id = "";
            }
        }
        return id;
    }
    public static void setImsi(String imsi) {
        DeviceInfo.imsi = imsi;
    }
    public static String getOsVersion() {
        return osVersion;
    }
    /**
     * Finds the interface bound to the current local IP and formats its hardware address. Returns
     * "" when the address is null or when any step throws.
     */
    public static String getMacFromInterface(Context context){
        String macStr = "";
        try {
            String ip=getLocalIpAddress(context);
            NetworkInterface ne= NetworkInterface.getByInetAddress(InetAddress.getByName(ip));
            byte[] mac=ne.getHardwareAddress();
            if(mac==null)
                return "";
            StringBuilder sb = new StringBuilder();
            for(byte t : mac){
                // Each byte becomes two uppercase hex digits and a colon. The trailing colon is
                // then removed, so six bytes give a 17-character string such as 00:1A:2B:3C:4D:5E.
                sb.append(String.format("%02X:", t));
            }
            if(sb.length()>0)
            {
                sb.deleteCharAt(sb.length()-1);
            }
            macStr=sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return macStr;
    }
    public static void setOsVersion(String osVersion) {
        DeviceInfo.osVersion = osVersion;
    }
    public static String getAppVersion() {
        return appVersion;
    }
    public static String generateSessionId(Context context) {
        // The random part and the counter make each call produce a different value. The result is
        // also kept for getSessionId.
        sessionId = CommonUtils.md5(DeviceUtils.getDeviceString(context) + DeviceUtils.getSystemString() + Math.random() + String.valueOf(sessionCounter));
        sessionCounter += 1;
        return sessionId;
    }
    public static void setAppVersion(String appVersion) {
        DeviceInfo.appVersion = appVersion;
    }
    public static String getIpAddress() {
        return ipAddress;
    }
    /**
     * Returns "" for a null context and null when no connection info is available.
     */
    private static String getWifiIpAddress(Context ctx) {
        if(ctx==null)
        {
            return "";
        }
        WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = null;
        try
        {
            wifiInfo = wifiManager.getConnectionInfo();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        if (wifiInfo == null)
        {
            return  null;
        }
        int ipAddress = wifiInfo.getIpAddress();
        // WifiInfo holds the first octet in the low byte. Example: 0x0101A8C0 splits into 0xC0,
        // 0xA8, 0x01, 0x01, giving 192.168.1.1. Using >>> keeps the last octet positive when its
        // top bit is set.
        return (ipAddress & 0xFF ) + "." +
                ((ipAddress >> 8 ) & 0xFF) + "." +
                ((ipAddress >> 16 ) & 0xFF) + "." +
                ( ipAddress >>> 24 );
    }
    public static void setIpAddress(String ipAddress) {
        DeviceInfo.ipAddress = ipAddress;
    }
    public static String getDeviceId() {
        return deviceId;
    }
    /**
     * Picks an address by the active network type. On mobile it takes the first non-loopback IPv4
     * address on any interface. On Wi-Fi it uses WifiManager below API 24 and wlan0 from 24 on,
     * and on Ethernet it uses getLocalIpv4Address. Returns null when not connected, for other
     * types, or when the mobile search finds nothing.
     */
    private static String getLocalIpAddress(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.isConnected()){
            if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
                try {
                    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                        NetworkInterface networkInterface = en.nextElement();
                        for (Enumeration<InetAddress> enIpAddr = networkInterface.getInetAddresses(); enIpAddr.hasMoreElements();) {
                            InetAddress inetAddress = enIpAddr.nextElement();
                            if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                return inetAddress.getHostAddress();
                            }
                        }
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            } else if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                String ipAddress ="";
                if(Build.VERSION.SDK_INT <24)
                {
                    ipAddress = getWifiIpAddress(ctx);
                }
                else if(Build.VERSION.SDK_INT >= 24)
                {
                    ipAddress = getWlanIpAddress();
                }
                return ipAddress;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return getLocalIpv4Address();
            }
        }else{
            return null;
        }
        return null;
    }
    public static void setDeviceId(String deviceId) {
        DeviceInfo.deviceId = deviceId;
    }
    public static String getEmptyString(){
        return "";
    }
    public static String getSessionId() {
        return sessionId;
    }

    /**
     * Scans only the interface named wlan0 and returns its first non-loopback address whose text
     * is shorter than 18 characters. Every dotted IPv4 form is at most 15 characters, while longer
     * IPv6 texts are skipped. Returns null when nothing matches or listing fails.
     */
    private static String getWlanIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                String interName = intf.getName();
                if(interName.equals("wlan0"))
                {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        String hostAddress = inetAddress.getHostAddress();
                        if (!inetAddress.isLoopbackAddress() && hostAddress.length() < 18) {
                            return hostAddress;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            ex.getMessage();
        }
        return null;
    }
    private static String getLocalIpv4Address(){
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enIpAddr = networkInterface.getInetAddresses(); enIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {}
        return "0.0.0.0";
    }
}
