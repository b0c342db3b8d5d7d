// Stand-in for Google Mobile Ads (see MobileAds).
package com.google.android.gms.ads.rewarded;

/**
 * Carries only a user ID, without the real SDK's custom data.
 */
public class ServerSideVerificationOptions {
    final String userId;

    ServerSideVerificationOptions(String userId) {
        this.userId = userId;
    }

    public static class Builder {
        private String userId;

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions(userId);
        }
    }
}
