// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ads are fetched.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    private final String adUnitId;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    // Fails without a unit id, else hands over an ad for that unit.
    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        // Calls back before returning, unlike the SDK, which loads over the network and calls back
        // later.
        if (adUnitId == null || adUnitId.isEmpty()) {
            callback.onAdFailedToLoad(new LoadAdError());
        } else {
            callback.onAdLoaded(new InterstitialAd(adUnitId));
        }
    }

    // A toast naming the unit is what the user sees in place of the interstitial.
    public void show(Activity activity) {
        Toast.makeText(activity, "Interstitial ad: " + adUnitId, Toast.LENGTH_SHORT).show();
    }
}
