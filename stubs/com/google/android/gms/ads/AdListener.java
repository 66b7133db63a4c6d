// Stand-in for the ad service's AdListener: the events that an interstitial reports to the app.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdClosed() {
    }
}
