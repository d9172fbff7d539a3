// Stand-in for Google Mobile Ads' RewardItem (an ad service, not reached here): the reward of a video.
package com.google.android.gms.ads.reward;

public interface RewardItem
{
    String getType();
    int getAmount();
}
