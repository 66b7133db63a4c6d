// Stand-in for the ad service's AdRequest: the ad service is not rebuilt here, and this holds
// only what OneClickPhoto calls. A request carries nothing that the stand-in's InterstitialAd reads.
package com.google.android.gms.ads;

public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {
        /**
         * The device id is ignored here; the real builder records it.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
