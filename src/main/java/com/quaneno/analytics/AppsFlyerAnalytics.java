/*
 * Sends install attribution and in-app events to the AppsFlyer SDK singleton. The constructor
 * starts the SDK with the key and a conversion listener, so it must run before any log method.
 * Each log method builds a new map of standard AppsFlyer parameters and posts one event. The
 * instance itself stores only the log tag and the logging switch.
 */
package com.quaneno.analytics;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerAnalytics
{
    private String mPackageName              = null;
    private boolean mEnableLog               = false;

    public AppsFlyerAnalytics(Application application, Context context, String packageName, String key, boolean enableLog)
    {
        mPackageName = packageName;
        mEnableLog = enableLog;
        // The listener only writes results to logcat; open-attribution data is ignored.
        AppsFlyerConversionListener listener = new AppsFlyerConversionListener()
        {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData)
            {
                // Writes one log line per attribute the SDK returns.
                for (String attrName : conversionData.keySet())
                {
                    logMessage("attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }
            @Override
            public void onInstallConversionFailure(String errorMessage)
            {
                logMessage("error getting conversion data: " + errorMessage);
            }
            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData)
            {
            }
            @Override
            public void onAttributionFailure(String errorMessage)
            {
                logMessage("error onAttributionFailure : " + errorMessage);
            }
        }; // AppsFlyerConversionListener
        // The SDK is set up with the key and listener before tracking starts for the application.
        AppsFlyerLib.getInstance().init(key, listener, context);
        AppsFlyerLib.getInstance().startTracking(application);
    }

    // Log level metric
    public void logLevel(Context context, String level, String score)
    {
        logMessage("logLevel: " + level + " score: " + score);
        // Level and score are passed as the strings received, with no parsing.
        Map<String, Object> eventValues = new HashMap<String, Object>();
        eventValues.put(AFInAppEventParameterName.LEVEL, level);
        eventValues.put(AFInAppEventParameterName.SCORE, score);
        AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.LEVEL_ACHIEVED, eventValues);
    }

    // Log purchase metric
    public void logPurchase(Context context, String price, String currency, String sku)
    {
        logMessage("logPurchase: " + price + " " + currency + " sku: " + sku);
        Map<String, Object> eventValues = new HashMap<String, Object>();
        // Price goes in as a string under REVENUE, together with the currency code and the SKU as
        // content id.
        eventValues.put(AFInAppEventParameterName.REVENUE, price);
        eventValues.put(AFInAppEventParameterName.CURRENCY, currency);
        eventValues.put(AFInAppEventParameterName.CONTENT_ID, sku);
        AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.PURCHASE, eventValues);
    }

    public void logShare(Context context, String text, String platform)
    {
        logMessage("logShare: " + text + " platform: " + platform);
        Map<String, Object> eventValues = new HashMap<String, Object>();
        eventValues.put(AFInAppEventParameterName.DESCRIPTION, text);
        // "platform" is a custom key, not one of the SDK's parameter-name constants.
        eventValues.put("platform", platform);
        AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.SHARE, eventValues);
    }

    private void logMessage(String str)
    {
        if (mEnableLog) {
            Log.i(mPackageName, "(AppsFlyer) " + str);
        }
    }
}
