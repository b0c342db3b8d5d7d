// Stand-in for Google Mobile Ads (see MobileAds). A load is answered after LOAD_MILLIS on the main thread with a
// placeholder ad, as an ad network answers later; showing it opens a plain dialog whose close grants the reward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    public static final long LOAD_MILLIS = 1000;

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> callback.onAdLoaded(new RewardedAd()), LOAD_MILLIS);
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage("Rewarded ad")
                .setPositiveButton("Close", (dialog, which) -> listener.onUserEarnedReward(null))
                .show();
    }
}
