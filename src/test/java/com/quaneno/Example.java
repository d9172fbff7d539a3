/*
 * Drives one whole session of the game's Activity in Robolectric, with PlayStore installed as the
 * billing service, calling AdMob, AppsFlyer, Facebook and InApp in turn as a game would. Work the
 * services post to the main looper only runs at each looper.idle(), so the test idles after each
 * step whose effect comes later.
 */
package com.quaneno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.quaneno.advertise.AdMob;
import com.quaneno.analytics.AppsFlyerAnalytics;
import com.quaneno.analytics.FacebookAnalytics;
import com.quaneno.inapp.InApp;

import host.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The game's part: an Activity that forwards its results and lifecycle, and each service called with it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    /**
     * The services are assigned to its public fields after the Activity is set up, so each
     * forwarding method first checks its field for null.
     */
    public static class GameActivity extends Activity
    {
        public AdMob adMob;
        public InApp inApp;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            // InApp gets the first look at each result, and only results it does not claim reach
            // the Activity's own handling.
            if (inApp == null || !inApp.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        protected void onResume()
        {
            super.onResume();
            if (adMob != null) { adMob.onResume(); }
        }

        @Override
        protected void onPause()
        {
            if (adMob != null) { adMob.onPause(); }
            super.onPause();
        }

        @Override
        protected void onDestroy()
        {
            if (adMob != null) { adMob.onDestroy(); }
            super.onDestroy();
        }
    }

    @Test
    public void run() throws Exception
    {
        // Sends log lines to standard output, so the whole session can be read from the test's
        // output.
        ShadowLog.stream = System.out;
        PlayStore store = new PlayStore("coins_100", "$0.99", "100 coins", "A bag of coins",
            "gems_10", "$1.99", "10 gems", "A handful of gems");
        // Registered before InApp starts, since setup binds the billing intent that install
        // answers.
        store.install();
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String packageName = "com.quaneno.example";

        activity.adMob = new AdMob(activity, packageName, "example-app-id", true);
        activity.adMob.setInterstitialId("example-interstitial");
        activity.adMob.setVideoId("example-video");
        looper.idle();
        for (int i = 0; i < 2; i++) {
            activity.adMob.showInterstitial();
            activity.adMob.showVideo();
            looper.idle();
        }
        // Pausing and resuming the controller runs onPause and onResume above, so AdMob sees both
        // calls.
        controller.pause().resume();

        AppsFlyerAnalytics appsFlyer = new AppsFlyerAnalytics(activity.getApplication(), activity, packageName, "example-dev-key", true);
        appsFlyer.logLevel(activity, "1", "1200");
        appsFlyer.logLevel(activity, "2", "3400");
        appsFlyer.logPurchase(activity, "0.99", "USD", "coins_100");
        appsFlyer.logPurchase(activity, "1.99", "USD", "gems_10");
        appsFlyer.logShare(activity, "I reached level 2", "twitter");
        appsFlyer.logShare(activity, "New high score: 3400", "facebook");

        FacebookAnalytics facebook = new FacebookAnalytics(activity, packageName, "example-fb-app-id", true);
        facebook.nativeLogEvent("tutorial_finished", "skipped");
        facebook.nativeLogEvent("shop_opened", "main menu");
        facebook.nativeLogLevel("1");
        facebook.nativeLogLevel("2");

        activity.inApp = new InApp(activity, packageName, true);
        activity.inApp.enableLog(true);
        activity.inApp.addSku("coins_100");
        activity.inApp.addSku("gems_10");
        // The same store's public key, so the purchases it signs pass the signature check.
        activity.inApp.start(store.getPublicKey());
        looper.idle();
        activity.inApp.buySku("coins_100", "");
        // The store was never set to pay, so this answer is an unpaid, cancelled purchase
        // delivered through onActivityResult.
        store.answerPurchase(activity);
        activity.inApp.consumeSku("gems_10");
        looper.idle();
        activity.inApp.destroy();
        controller.pause().stop().destroy();
    }
}
