/*
 * Writes SDK messages to the Android log under the tag CocosAnalytics with a "==> " prefix. Info,
 * debug and verbose output appears only after setLoggingEnabled(true), while errors and exception
 * stack traces are always written.
 */
package com.cocos.analytics.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 调试工具类
 */
public final class Logger {

  private static boolean enabled = false;

  /**
   * 输出调试信息
   * 
   * @param message 调试信息
   */
  public static void logInfo(String message) {
    if (enabled) {
      Log.i("CocosAnalytics", "==> " + message);
    }
  }

  /**
   * 输出异常堆栈信息
   * @param e 异常类
   */
  public static void logException(Throwable e) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw, true);
    e.printStackTrace(pw);
    Log.e("CocosAnalytics", "==> " + sw.toString());
  }

  public static void setLoggingEnabled(boolean bEnable) {
    enabled = bEnable;
    // The flag is set before this call, so enabling logging prints the confirmation and disabling
    // it prints nothing.
    logInfo("enableLogging: " + bEnable);
  }

  public static void logError(String message) {
    Log.e("CocosAnalytics", "==> " + message);
  }

  public static void logDebug(String message) {
    if (enabled) {
      Log.d("CocosAnalytics", "==> " + message);
    }
  }

  public static void logVerbose(String message) {
    if (enabled) {
      Log.v("CocosAnalytics", "==> " + message);
    }
  }
}
