package com.brabebex.app

import android.content.Context

import com.appsflyer.AppsFlyerLib

import org.json.JSONObject

object AppsFlyerHelper {
    private const val TAG = "AppsFlyerHelper"
    
    // Store conversion data for deep link processing
    private var conversionData: Map<String, Any?>? = null
    private var attributionData: Map<String, String>? = null
    
    /**
     * Handle AppsFlyer conversion data
     */
    fun handleConversionData(data: Map<String, Any?>?) {
        // Overwritten on every callback, including with null, so the getters below reflect only
        // the latest conversion data.
        conversionData = data
        
        // First launch - check for deferred deep link
        if ((data?.get("is_first_launch") as? Boolean ?: false) && data != null) {
            processDeferredDeepLink(data)
        }
    }
    
    /**
     * Handle AppsFlyer attribution data
     */
    fun handleAttributionData(data: Map<String, String>?) {
        attributionData = data
    }
    
    /**
     * Process deferred deep link data
     */
    private fun processDeferredDeepLink(data: Map<String, Any?>) {
        // Extract all possible deep link data
        val deepLinkValue = data["deep_link_value"] as? String
        val deepLinkSub1 = data["deep_link_sub1"] as? String
        val deepLinkSub2 = data["deep_link_sub2"] as? String
    }
    
    /**
     * Get deep link value for use in URL processing
     */
    fun getDeepLinkValue(): String? {
        // Returns null when no conversion data is stored or the value is not a String.
        return conversionData?.get("deep_link_value") as? String
    }
    
    /**
     * Get specific deep link parameter
     */
    fun getDeepLinkParameter(key: String): String? {
        // Non-String values, such as numbers or booleans, come back as null rather than converted.
        return conversionData?.get(key) as? String
    }
    
    /**
     * Track custom event
     */
    fun logEvent(context: Context, eventName: String, eventValues: Map<String, Any>? = null) {
        // Exceptions from the SDK are swallowed, so a failed event is silently lost.
        try {
            AppsFlyerLib.getInstance().logEvent(context, eventName, eventValues)
        } catch (e: Exception) {
        }
    }
    
    /**
     * Set user data
     */
    fun setUserData(userId: String, userEmail: String? = null) {
        try {
            AppsFlyerLib.getInstance().setCustomerUserId(userId)
            
            // The email is sent only when provided; a null email leaves earlier additional data
            // untouched.
            userEmail?.let { email ->
                val additionalData = mutableMapOf<String, Any>("user_email" to email)
                AppsFlyerLib.getInstance().setAdditionalData(additionalData)
            }
        } catch (e: Exception) {
        }
    }
    
    /**
     * Set additional data for attribution
     */
    fun setAdditionalData(data: Map<String, Any>) {
        try {
            AppsFlyerLib.getInstance().setAdditionalData(data)
        } catch (e: Exception) {
        }
    }
    
    /**
     * Get AppsFlyer device ID
     */
    fun getAppsFlyerUID(context: Context): String {
        // Falls back to an empty string so callers never receive null.
        return AppsFlyerLib.getInstance().getAppsFlyerUID(context) ?: ""
    }
    
    /**
     * Get all conversion data as JSON string
     */
    fun getConversionDataAsJson(): String {
        return try {
            // Serialization failures yield "{}" rather than an exception; with no data stored the
            // result is also "{}".
            JSONObject(conversionData ?: emptyMap<String, Any?>()).toString()
        } catch (e: Exception) {
            "{}"
        }
    }
    
    /**
     * Get all attribution data as JSON string
     */
    fun getAttributionDataAsJson(): String {
        return try {
            JSONObject(attributionData ?: emptyMap<String, String>()).toString()
        } catch (e: Exception) {
            "{}"
        }
    }
    
    /**
     * Track purchase event with revenue
     */
    fun logPurchase(context: Context, revenue: Double, currency: String, additionalData: Map<String, Any>? = null) {
        val eventValues = mutableMapOf<String, Any>(
            "af_revenue" to revenue,
            "af_currency" to currency
        )
        // Caller entries are added after revenue and currency, so keys af_revenue or af_currency
        // in additionalData override them.
        additionalData?.let { eventValues.putAll(it) }
        
        logEvent(context, "af_purchase", eventValues)
    }
    
    /**
     * Track registration/sign-up event
     */
    fun logRegistration(context: Context, method: String? = null) {
        val eventValues = mutableMapOf<String, Any>()
        // A null method sends the event with an empty value map.
        method?.let { eventValues["af_registration_method"] = it }
        
        logEvent(context, "af_complete_registration", eventValues)
    }
    
    /**
     * Track login event
     */
    fun logLogin(context: Context, method: String? = null) {
        val eventValues = mutableMapOf<String, Any>()
        method?.let { eventValues["af_login_method"] = it }
        
        logEvent(context, "af_login", eventValues)
    }
}
