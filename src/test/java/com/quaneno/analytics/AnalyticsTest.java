/*
 * Robolectric tests that check, through the lines the analytics libraries log under their tags,
 * what AppsFlyerAnalytics and FacebookAnalytics send for each call.
 */
package com.quaneno.analytics;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
    private final Application mApp = RuntimeEnvironment.getApplication();

    private static List<String> log(String tag)
    {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(toList());
    }

    @Test
    public void appsFlyerTracksWithTheKeyAndSendsEachEventWithItsValues()
    {
        AppsFlyerAnalytics analytics = new AppsFlyerAnalytics(mApp, mApp, "test", "dev-key", true);
        analytics.logLevel(mApp, "3", "900");
        analytics.logPurchase(mApp, "0.99", "EUR", "coins");
        analytics.logShare(mApp, "level 3 done", "twitter");
        // init and startTracking both carry the dev key, then one trackEvent follows per call, in
        // call order, with the call's arguments as event values.
        assertEquals(List.of("init(dev-key)", "startTracking(dev-key)",
            "trackEvent(af_level_achieved, {af_level=3, af_score=900})",
            "trackEvent(af_purchase, {af_content_id=coins, af_currency=EUR, af_revenue=0.99})",
            "trackEvent(af_share, {af_description=level 3 done, platform=twitter})"), log(AppsFlyerLib.TAG));
        // The attribution answer is logged with the "(AppsFlyer)" prefix under "test", the name
        // passed to the constructor.
        assertTrue(log("test").contains("(AppsFlyer) attribute: af_status = Organic"));
    }

    @Test
    public void facebookSendsEventsThroughTheLoggerOfTheApplicationId()
    {
        FacebookAnalytics analytics = new FacebookAnalytics(mApp, "test", "fb-app", false);
        analytics.nativeLogEvent("shop_opened", "main menu");
        analytics.nativeLogLevel("4");
        // Every event goes through the logger of "fb-app", the application id given to the
        // constructor, with its value in a Bundle.
        assertEquals(List.of("logEvent(fb-app, shop_opened, Bundle[{fb_description=main menu}])",
            "logEvent(fb-app, fb_mobile_level_achieved, Bundle[{fb_level=4}])"), log(AppEventsLogger.TAG));
    }
}
