// Stand-in for Google Mobile Ads' RewardedVideoAd (an ad service, not reached here). A load answers on
// the main thread: loaded, or failed with ERROR_CODE_INVALID_REQUEST for an empty ad unit id. show()
// plays the video through, grants its reward, then closes. Lifecycle calls are logged.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public class RewardedVideoAd
{
    private RewardedVideoAdListener mListener = null;
    private boolean mLoaded = false;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener)
    {
        mListener = listener;
    }

    public void loadAd(final String adUnitId, AdRequest request)
    {
        Log.i(MobileAds.TAG, "rewarded video loadAd(" + adUnitId + ")");
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    mListener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                mLoaded = true;
                mListener.onRewardedVideoAdLoaded();
            }
        });
    }

    public boolean isLoaded()
    {
        return mLoaded;
    }

    public void show()
    {
        if (!mLoaded) { return; }
        Log.i(MobileAds.TAG, "rewarded video show()");
        mLoaded = false;
        mListener.onRewardedVideoAdOpened();
        mListener.onRewardedVideoStarted();
        mListener.onRewardedVideoCompleted();
        mListener.onRewarded(new RewardItem()
        {
            public String getType() { return "reward"; }
            public int getAmount() { return 1; }
        });
        mListener.onRewardedVideoAdClosed();
    }

    public void resume(Context context)
    {
        Log.i(MobileAds.TAG, "rewarded video resume()");
    }

    public void pause(Context context)
    {
        Log.i(MobileAds.TAG, "rewarded video pause()");
    }

    public void destroy(Context context)
    {
        Log.i(MobileAds.TAG, "rewarded video destroy()");
    }
}
