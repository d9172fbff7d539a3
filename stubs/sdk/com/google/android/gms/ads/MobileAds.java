// Stand-in for Google Mobile Ads' MobileAds (an ad service, not reached here): SDK start-up and the
// rewarded video ad. The stand-in ads log what they are asked to do under TAG.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds
{
    public static final String TAG = "MobileAds";

    public static void initialize(Context context, String appId)
    {
        Log.i(TAG, "initialize(" + appId + ")");
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context)
    {
        return new RewardedVideoAd();
    }
}
