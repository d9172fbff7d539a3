// Stand-in for AppsFlyer's AppsFlyerConversionListener (an analytics service, not reached here).
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener
{
    void onInstallConversionDataLoaded(Map<String, String> conversionData);
    void onInstallConversionFailure(String errorMessage);
    void onAppOpenAttribution(Map<String, String> conversionData);
    void onAttributionFailure(String errorMessage);
}
