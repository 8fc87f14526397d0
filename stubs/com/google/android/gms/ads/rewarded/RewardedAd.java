// Stand-in for the ad service's rewarded ad (an ad service is not rebuilt): it never loads.
package com.google.android.gms.ads.rewarded;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {

    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest adRequest, RewardedAdLoadCallback callback) {
    }
}
