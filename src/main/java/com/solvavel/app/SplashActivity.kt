/*
 * Shows a splash layout for three seconds and then starts MainActivity in a cleared task. It
 * copies the launch intent's deep-link URI to MainActivity as both data and a "deep_link_data"
 * extra. Before that, it registers the AppsFlyer conversion listener that passes results to
 * AppsFlyerHelper. It also records a deep link's query parameters as an extra on its own intent.
 */
package com.solvavel.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.brabebex.app.AppsFlyerHelper

class SplashActivity : AppCompatActivity() {
    /**
     * A main-looper handler runs the delayed hand-off on the UI thread and lets onDestroy cancel
     * it.
     */
    private val handler = Handler(Looper.getMainLooper())

    companion object {
        private const val TAG = "SplashActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Handle deep link when splash activity starts
        handleDeepLink(intent)

        setupAppsFlyerDeepLinkListener()

        handler.postDelayed({
            val intent = Intent(applicationContext, MainActivity::class.java)

            // Get deep link URI and pass the complete data to MainActivity
            val deepLinkUri = getDeepLinkUri(getIntent())
            if (deepLinkUri != null) {
                intent.data = deepLinkUri
                intent.putExtra("deep_link_data", deepLinkUri.toString())
            }

            // CLEAR_TASK with NEW_TASK removes this splash and any older activities, so back from
            // MainActivity leaves the app.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }, 3000)
    }

    /**
     * Handle deep link data
     */
    private fun handleDeepLink(intent: Intent?) {
        val deepLinkUri = intent?.data

        if (deepLinkUri != null) {
            // Collect all deep link parameters
            val params = mutableMapOf<String, String>()
            // For repeated keys only the first value is kept. For ?a=1&b=2, the extra becomes
            // "{a=1, b=2}".
            deepLinkUri.queryParameterNames.forEach { key ->
                deepLinkUri.getQueryParameter(key)?.let { value ->
                    params[key] = value
                }
            }

            if (params.isNotEmpty()) {
                // The extra stays on this activity's intent, because the hand-off copies only the
                // URI and its string form.
                intent?.putExtra("deep_link_params", params.toString())
            }
        }
    }

    /**
     * Hands the SDK's conversion and attribution data on to AppsFlyerHelper.
     */
    private fun setupAppsFlyerDeepLinkListener() {
        // The application context is used, and it outlives this short-lived activity.
        AppsFlyerLib.getInstance().registerConversionListener(applicationContext, object : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(conversionData: Map<String, Any?>?) {
                AppsFlyerHelper.handleConversionData(conversionData)
            }

            override fun onAppOpenAttribution(attributionData: Map<String, String>?) {
                AppsFlyerHelper.handleAttributionData(attributionData)
            }
        })
    }

    /**
     * Get deep link URI from intent
     */
    private fun getDeepLinkUri(intent: Intent?): Uri? {
        return intent?.data
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleDeepLink(intent)
    }

    override fun onDestroy() {
        // Back or destroy during the splash cancels the hand-off to MainActivity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
