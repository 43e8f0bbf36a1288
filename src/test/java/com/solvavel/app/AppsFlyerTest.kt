package com.solvavel.app

import android.content.Intent

import com.appsflyer.AppsFlyerLib
import com.brabebex.app.AppsFlyerHelper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppsFlyerTest {
    private val sdk = AppsFlyerLib.getInstance()

    /**
     * getInstance returns one object for the whole process, so each test clears what earlier tests
     * recorded there.
     */
    @Before
    fun clearTheSdk() {
        sdk.events.clear()
        sdk.additionalData.clear()
        sdk.pushOpens = 0
    }

    @Test
    fun aPagesBridgeCallsReachTheSdk() {
        val activity = startLoaded()
        val bridge = shadowOf(activity.webView).getJavascriptInterface("AppsFlyerBridge")
            as MainActivity.AppsFlyerJSInterface

        // The page's JSON wins over the currency argument: af_currency ends up EUR, not USD.
        bridge.logPurchase(9.5, "USD", """{"af_currency":"EUR","item":"gold"}""")
        assertEquals(
            "af_purchase" to mapOf("af_revenue" to 9.5, "af_currency" to "EUR", "item" to "gold"),
            sdk.events.last()
        )
        bridge.setUserData("user-1", "a@example.com")
        // A null email leaves the earlier additional data as it was, while the user id is still
        // replaced.
        bridge.setUserData("user-2", null)
        assertEquals("user-2", sdk.userId)
        assertEquals(mapOf("user_email" to "a@example.com"), sdk.additionalData)
        bridge.logEvent("opened", "")
        assertEquals("opened" to emptyMap<String, Any>(), sdk.events.last())
        // Unparseable JSON logs nothing: the count stays at two, the purchase and "opened".
        bridge.logEvent("broken", "{not json")
        assertEquals(2, sdk.events.size)
    }

    @Test
    fun conversionDataFromTheSdkReachesTheHelperAndThePage() {
        // Building the splash registers the conversion listener that the next lines call.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        sdk.conversionListener!!.onConversionDataSuccess(mapOf("deep_link_value" to "promo", "af_status" to "Non-organic"))
        sdk.conversionListener!!.onAppOpenAttribution(mapOf("campaign" to "spring"))
        val activity = startLoaded()
        val webView = shadowOf(activity.webView)
        val uid = sdk.getAppsFlyerUID(activity)

        assertEquals("promo", AppsFlyerHelper.getDeepLinkValue())
        assertEquals("""{"deep_link_value":"promo","af_status":"Non-organic"}""", AppsFlyerHelper.getConversionDataAsJson())
        // onPageFinished only sets the UID global; the conversion and attribution data go in at
        // progress 100.
        webView.webViewClient.onPageFinished(activity.webView, START_PAGE)
        assertEquals("window._AF_ID_='$uid';", webView.lastEvaluatedJavascript)
        webView.webChromeClient.onProgressChanged(activity.webView, 100)
        val script = webView.lastEvaluatedJavascript
        assertTrue(script, script.contains("appsFlyerUID: '$uid'"))
        assertTrue(script, script.contains("""conversionData: {"deep_link_value":"promo","af_status":"Non-organic"}"""))
        assertTrue(script, script.contains("""attributionData: {"campaign":"spring"}"""))
    }

    @Test
    fun aStartWithStringExtrasReportsAPushOpen() {
        // Started without extras, MainActivity reports no push open.
        start(null)
        assertEquals(0, sdk.pushOpens)
        Robolectric.buildActivity(
            MainActivity::class.java, Intent().putExtra("campaign", "push")
        ).setup()
        assertEquals(1, sdk.pushOpens)
    }
}
