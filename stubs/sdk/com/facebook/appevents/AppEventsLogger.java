// Stand-in for Facebook's AppEventsLogger (an analytics service, not reached here). It writes each
// event, with the application id it is bound to and every parameter, to the log under TAG.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger
{
    public static final String TAG = "AppEventsLogger";

    private final String mApplicationId;

    private AppEventsLogger(String applicationId)
    {
        mApplicationId = applicationId;
    }

    public static AppEventsLogger newLogger(Context context, String applicationId)
    {
        return new AppEventsLogger(applicationId);
    }

    public void logEvent(String eventName, Bundle parameters)
    {
        Log.i(TAG, "logEvent(" + mApplicationId + ", " + eventName + ", " + parameters + ")");
    }
}
