/*
 * Robolectric tests of AdMob's ad flow, read back from the log: NativeAdMob logs each native
 * callback under its tag, and the ad library's calls are read under MobileAds.TAG. idle() runs the
 * work posted to the main looper, and the assertions treat it as the point where a requested ad
 * finishes loading.
 */
package com.quaneno.advertise;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.ads.MobileAds;

import host.NativeAdMob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdMobTest
{
    /**
     * JUnit builds a new test instance for each test, so each test starts from a fresh AdMob.
     */
    private final AdMob mAdMob = new AdMob(RuntimeEnvironment.getApplication(), "test", "app-id", true);

    private static List<String> log(String tag)
    {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(toList());
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void interstitialShownThenNativeHearsTrueAndNextLoads()
    {
        mAdMob.setInterstitialId("interstitial");
        idle();
        mAdMob.showInterstitial();
        assertEquals(List.of("nativeInterstitialCallback(true)"), log(NativeAdMob.TAG));
        // The shown interstitial is used up at once, and a new one is ready only after the next
        // idle.
        assertFalse(mAdMob.isInterstitialReady());
        idle();
        assertTrue(mAdMob.isInterstitialReady());
    }

    @Test
    public void rewardedVideoShownThenNativeHearsRewardAndNextLoads()
    {
        mAdMob.setVideoId("video");
        idle();
        mAdMob.showVideo();
        assertEquals(List.of("nativeVideoCallback(true)"), log(NativeAdMob.TAG));
        idle();
        assertTrue(mAdMob.isVideoReady());
    }

    @Test
    public void lifecycleReachesTheVideoAdOnlyOnceItIsSet()
    {
        mAdMob.onResume();
        mAdMob.onPause();
        mAdMob.onDestroy();
        mAdMob.setVideoId("video");
        mAdMob.onResume();
        mAdMob.onPause();
        mAdMob.onDestroy();
        // The three lifecycle calls made before setVideoId leave no log line. Once a video id is
        // set, each call reaches the rewarded video ad.
        assertEquals(List.of("initialize(app-id)", "rewarded video loadAd(video)", "rewarded video resume()",
            "rewarded video pause()", "rewarded video destroy()"), log(MobileAds.TAG));
    }

    @Test
    public void showDoesNothingUntilAnAdIsReady()
    {
        mAdMob.showInterstitial();
        mAdMob.showVideo();
        mAdMob.setInterstitialId("interstitial");
        mAdMob.setVideoId("video");
        mAdMob.showInterstitial();
        mAdMob.showVideo();
        idle();
        // Shows made before any id is set, or after setting but before the loads are idled, reach
        // no native callback.
        assertTrue(log(NativeAdMob.TAG).isEmpty());
    }

    @Test
    public void failedVideoIsLoadedAgainAtTheNextCheckOncePerFailure()
    {
        mAdMob.setVideoId("");
        mAdMob.isVideoReady();
        idle();
        mAdMob.isVideoReady();
        mAdMob.isVideoReady();
        idle();
        mAdMob.isVideoReady();
        // Trace: setVideoId loads once and the first idle fails it. The next check loads again and
        // the check after it does not, since no new failure has happened. The second idle fails it
        // again and the last check loads a third time.
        assertEquals(3, log(MobileAds.TAG).stream().filter(line -> line.startsWith("rewarded video loadAd")).count());
    }
}
