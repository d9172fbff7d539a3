// Stand-in for AppsFlyer's AFInAppEventType (an analytics service, not reached here).
package com.appsflyer;

public class AFInAppEventType
{
    public static final String LEVEL_ACHIEVED = "af_level_achieved";
    public static final String PURCHASE = "af_purchase";
    public static final String SHARE = "af_share";
}
