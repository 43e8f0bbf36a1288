// Stand-in for AppsFlyer's conversion listener: how the SDK hands over conversion and attribution data.
package com.appsflyer

/**
 * The SDK's listener also has onConversionDataFail and onAttributionFailure; this one has only
 * these two.
 */
interface AppsFlyerConversionListener {
    fun onConversionDataSuccess(conversionData: Map<String, Any?>?)

    fun onAppOpenAttribution(attributionData: Map<String, String>?)
}
