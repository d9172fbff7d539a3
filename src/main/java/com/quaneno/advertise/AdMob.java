/*
 * Wraps Google Mobile Ads so native code can show one interstitial and one rewarded video, each
 * loaded ahead of time and loaded again after it closes. The constructor initializes the SDK and
 * must run first. setInterstitialId and setVideoId then create each ad object, attach a listener
 * and start the first load, and the cache, load and show methods for each ad need the matching
 * setter to have run. Closing an ad is reported through a static native callback. The video
 * listener and callers share two flags: whether a reward arrived during the current showing, and
 * whether the last load failed.
 */
package com.quaneno.advertise;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class AdMob
{
    private InterstitialAd mInterstitialAd             = null;
    private String         mPackageName                = null;
    private String         mVideoId                    = null;
    private Context        mContext                    = null;
    /**
     * Set by onRewarded and cleared by showVideo just before each showing, so the close callback
     * reports only a reward earned in that showing.
     */
    private boolean        mIsVideoCompleted           = false;
    /**
     * Set when a rewarded load fails; isVideoReady clears it and retries the load once per
     * failure.
     */
    private boolean        mIsVideoAdLoadingFailed     = false;
    private boolean        mEnableLog                  = false;
    private RewardedVideoAd mRewardedVideoAd           = null;
    public AdMob(Context context, String packageName, String appId, boolean enableLog)
    {
        mContext = context;
        mPackageName = packageName;
        mEnableLog = enableLog;
        MobileAds.initialize(context, appId);
    }

    /**
     * Each call builds a new interstitial, replacing any earlier one, and starts loading it right
     * away. cacheInterstitial uses mInterstitialAd without a null check, so it must not run before
     * this.
     */
    public void setInterstitialId(String interstitialId)
    {
        mInterstitialAd = new InterstitialAd(mContext);
        mInterstitialAd.setAdUnitId(interstitialId);
        mInterstitialAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                logMessage("onAdLoaded()");
            }
            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                // A failure is only logged, so the interstitial stays unloaded until
                // cacheInterstitial is called again.
                logMessage("onAdFailedToLoad(" + errorCode + ")");
            }
            @Override
            public void onAdOpened()
            {
                logMessage("onAdOpened()");
            }
            @Override
            public void onAdLeftApplication()
            {
                logMessage("onAdLeftApplication()");
            }
            @Override
            public void onAdClosed()
            {
                // The native side always receives true here. A fresh ad is then requested because
                // a shown interstitial cannot be shown again.
                logMessage("onAdClosed()");
                nativeInterstitialCallback(true);
                cacheInterstitial();
            }
        }); // AdListener
        cacheInterstitial();
    }

    /**
     * Returns false before setInterstitialId has run, and while a load is still in progress or has
     * failed.
     */
    public boolean isInterstitialReady()
    {
        boolean status = false;
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            status = true;
        }
        logMessage("isInterstitialReady(" + status + ")");
        return status;
    }

    /**
     * When no ad is loaded, nothing is shown and no native callback follows, so callers must not
     * wait for one.
     */
    public void showInterstitial()
    {
        boolean ready = isInterstitialReady();
        logMessage("showInterstitial(" + ready + ")");
        if (ready) {
            mInterstitialAd.show();
        }
    }

    public void cacheInterstitial()
    {
        logMessage("cacheInterstitial()");
         AdRequest adRequest = new AdRequest.Builder()
             .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
             .build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * The id is kept because loadRewardedVideoAd passes it to every later load, including the
     * reload after each close.
     */
    public void setVideoId(String videoId)
    {
        mVideoId = videoId;
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(mContext);
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener()
        {
            @Override
            public void onRewarded(RewardItem reward)
            {
                logMessage("onRewarded! currency: " + reward.getType() + "  amount: " + reward.getAmount());
                mIsVideoCompleted = true;
            }
            @Override
            public void onRewardedVideoAdLeftApplication()
            {
                logMessage("onRewardedVideoAdLeftApplication");
            }
            @Override
            public void onRewardedVideoAdClosed()
            {
                logMessage("onRewardedVideoAdClosed");
                // Reports whether a reward arrived during this showing, then starts loading the
                // next video so one is ready for the next call.
                nativeVideoCallback(mIsVideoCompleted);
                loadRewardedVideoAd();
            }
            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode)
            {
                logMessage("onRewardedVideoAdFailedToLoad (" + errorCode + ")");
                // No retry here; the next isVideoReady call starts the reload.
                mIsVideoAdLoadingFailed = true;
            }
            @Override
            public void onRewardedVideoAdLoaded()
            {
                logMessage("onRewardedVideoAdLoaded");
            }
            @Override
            public void onRewardedVideoAdOpened()
            {
                logMessage("onRewardedVideoAdOpened");
            }
            @Override
            public void onRewardedVideoStarted()
            {
                logMessage("onRewardedVideoStarted");
            }
            @Override
            public void onRewardedVideoCompleted()
            {
                logMessage("onRewardedVideoCompleted");
            }
        }); // RewardedVideoAdListener
        loadRewardedVideoAd();
    }

    /**
     * Relies on setVideoId having set both mRewardedVideoAd and mVideoId.
     */
    private void loadRewardedVideoAd()
    {
        logMessage("loadRewardedVideoAd()");
         AdRequest adRequest = new AdRequest.Builder()
             .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
             .build();
        mRewardedVideoAd.loadAd(mVideoId, adRequest);
    }

    /**
     * Besides reporting readiness, a check that finds a failed load triggers a new load. Example:
     * a load fails and the flag becomes true; the first check returns false, clears the flag and
     * requests a load; checks made while that load is pending return false without sending another
     * request.
     */
    public boolean isVideoReady()
    {
        boolean status = false;
        if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
            status = true;
        }
        logMessage("isVideoReady(" + status + ")");
        if (!status && mRewardedVideoAd != null && mIsVideoAdLoadingFailed)
        {
            mIsVideoAdLoadingFailed = false;
            loadRewardedVideoAd();
        }
        return status;
    }

    public void showVideo()
    {
        boolean ready = isVideoReady();
        logMessage("showVideo(" + ready + ")");
        if (ready) {
            // Cleared before showing so a reward from an earlier showing does not count for this
            // one.
            mIsVideoCompleted = false;
            mRewardedVideoAd.show();
        }
    }

    /**
     * onResume, onPause and onDestroy forward the host's lifecycle to the rewarded video and do
     * nothing before setVideoId.
     */
    public void onResume()
    {
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.resume(mContext);
        }
    }

    public void onPause()
    {
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.pause(mContext);
        }
    }

    public void onDestroy()
    {
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.destroy(mContext);
        }
    }

    /**
     * Output goes to logcat only when logging was enabled in the constructor, tagged with the
     * package name.
     */
    private void logMessage(String str)
    {
        if (mEnableLog) {
            Log.i(mPackageName, "(AdMob) " + str);
        }
    }

    /**
     * Implemented in the native library; they are static, so the native side receives no AdMob
     * instance.
     */
    private static native void nativeInterstitialCallback(boolean status);
    private static native void nativeVideoCallback(boolean status);
}
