// Stand-in for Google Mobile Ads' InterstitialAd (an ad service, not reached here). A load answers on
// the main thread: loaded, or failed with ERROR_CODE_INVALID_REQUEST for an empty ad unit id. show()
// plays the ad through to its close.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd
{
    private String mAdUnitId = null;
    private AdListener mListener = null;
    private boolean mLoaded = false;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId)
    {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener)
    {
        mListener = listener;
    }

    public void loadAd(AdRequest request)
    {
        Log.i(MobileAds.TAG, "interstitial loadAd(" + mAdUnitId + ")");
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                if (mAdUnitId == null || mAdUnitId.isEmpty()) {
                    mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                mLoaded = true;
                mListener.onAdLoaded();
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
        Log.i(MobileAds.TAG, "interstitial show()");
        mLoaded = false;
        mListener.onAdOpened();
        mListener.onAdClosed();
    }
}
