// Stand-in for OneSignal 4.x push notifications. The served SDK (4.8.12) can't be used here: its dependency tree
// (Firebase Cloud Messaging 22, WorkManager 2.7, Room) names AARs as jars and wants newer androidx than Debian's
// aapt v1 links, and its start registers the device with Firebase Cloud Messaging and Google Play services, which
// don't exist on this host. It keeps the settings the app makes and sends nothing.
package com.onesignal;

import android.content.Context;

public class OneSignal {
    public enum LOG_LEVEL { NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE }

    static LOG_LEVEL logLevel = LOG_LEVEL.WARN;
    static Context appContext;
    static String appId;

    public static void setLogLevel(LOG_LEVEL logcatLevel, LOG_LEVEL visualLevel) {
        logLevel = logcatLevel;
    }

    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setAppId(String newAppId) {
        appId = newAppId;
    }
}
