// Stand-in for AppsFlyer's AFInAppEventParameterName (an analytics service, not reached here).
package com.appsflyer;

public class AFInAppEventParameterName
{
    public static final String LEVEL = "af_level";
    public static final String SCORE = "af_score";
    public static final String REVENUE = "af_revenue";
    public static final String CURRENCY = "af_currency";
    public static final String CONTENT_ID = "af_content_id";
    public static final String DESCRIPTION = "af_description";
}
