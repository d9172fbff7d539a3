/*
 * Logs app events to Facebook through one AppEventsLogger, created in the constructor for the
 * given application id. Each public method places one string in a Bundle under a standard
 * parameter key and logs one event.
 */
package com.quaneno.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

public class FacebookAnalytics
{
    private String mPackageName = null;
    private boolean mEnableLog = false;
    private AppEventsLogger mLogger = null;

    public FacebookAnalytics(Context context, String packageName, String applicationId, boolean enableLog)
    {
        mPackageName = packageName;
        mEnableLog = enableLog;
        mLogger = AppEventsLogger.newLogger(context, applicationId);
    }

    /**
     * The caller chooses the event name, and the value is sent as the description parameter.
     */
    public void nativeLogEvent(String name, String value)
    {
        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, value);
        mLogger.logEvent(name, parameters);
    }

    /**
     * Uses the standard achieved-level event, so the level arrives as the standard level
     * parameter.
     */
    public void nativeLogLevel(String level)
    {
        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_LEVEL, level);
        mLogger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, parameters);
    }

    private void logMessage(String str)
    {
        if (mEnableLog) {
            Log.i(mPackageName, "(FacebookAnalytics) " + str);
        }
    }
}
