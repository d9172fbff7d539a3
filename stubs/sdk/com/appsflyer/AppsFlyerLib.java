// Stand-in for AppsFlyer's AppsFlyerLib (an analytics service, not reached here). It writes what it
// receives, with every value, to the log under TAG. startTracking hands the listener the conversion
// data of an install that no ad click led to.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib
{
    public static final String TAG = "AppsFlyerLib";

    private static final AppsFlyerLib sInstance = new AppsFlyerLib();

    private String mKey = null;
    private AppsFlyerConversionListener mListener = null;

    public static AppsFlyerLib getInstance()
    {
        return sInstance;
    }

    public void init(String key, AppsFlyerConversionListener listener, Context context)
    {
        Log.i(TAG, "init(" + key + ")");
        mKey = key;
        mListener = listener;
    }

    public void startTracking(Application application)
    {
        Log.i(TAG, "startTracking(" + mKey + ")");
        Map<String, String> conversionData = new TreeMap<String, String>();
        conversionData.put("af_status", "Organic");
        conversionData.put("is_first_launch", "true");
        mListener.onInstallConversionDataLoaded(conversionData);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues)
    {
        Log.i(TAG, "trackEvent(" + eventName + ", " + new TreeMap<String, Object>(eventValues) + ")");
    }
}
