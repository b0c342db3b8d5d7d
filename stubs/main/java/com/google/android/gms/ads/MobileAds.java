// Stand-in for Google Mobile Ads (play-services-ads), which can't be used here: its POM pins
// play-services-ads-api to the range [25.5.0], which the registry can't resolve, and it needs androidx core 1.10 and
// webkit 1.12, newer than Debian's aapt v1 links. A plain stand-in, not an ad network: see RewardedAd.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(null);
    }
}
