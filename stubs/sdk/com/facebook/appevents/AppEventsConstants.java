// Stand-in for Facebook's AppEventsConstants (an analytics service, not reached here).
package com.facebook.appevents;

public class AppEventsConstants
{
    public static final String EVENT_NAME_ACHIEVED_LEVEL = "fb_mobile_level_achieved";
    public static final String EVENT_PARAM_DESCRIPTION = "fb_description";
    public static final String EVENT_PARAM_LEVEL = "fb_level";
}
