/*
 * Hosts one WebView whose start address comes from Firebase Remote Config, and links the loaded
 * pages to AppsFlyer attribution. onCreate shows the progress bar and starts fetchAndActivate.
 * Only a successful fetch runs the update check and webViewSetup. webViewSetup configures the
 * WebView, installs its clients and the JavaScript bridge, and loads the "weblink" value. Each
 * page's progress of 100 hides the bar and pushes the UID, conversion and attribution data into
 * the page. AppsFlyerJSInterface lets page scripts call AppsFlyerHelper, and its logging and
 * setter calls are posted to the UI thread. A file-chooser callback waits in mUploadMessage
 * between onShowFileChooser and onActivityResult.
 */
package com.solvavel.app

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.appsflyer.AppsFlyerLib
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.brabebex.app.AppsFlyerHelper

import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "MainActivity"
        private const val JS_INTERFACE_NAME = "AppsFlyerBridge"
    }

    /**
     * Assigned in onCreate; the lifecycle overrides below assume onCreate has already run.
     */
    lateinit var webView: WebView
    lateinit var progressBar: ProgressBar
    /**
     * Holds the WebView's pending file-chooser callback from onShowFileChooser until
     * onActivityResult answers it and clears it.
     */
    private var mUploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Set only by onUpdateNeeded and null until the first prompt appears.
     */
    private var updateDialog: DialogInterface? = null
    /**
     * A single instance shared by the first fetch and every later update check. Before a fetch
     * completes, reads return values activated earlier or the defaults.
     */
    val mFirebaseRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    // Permission launcher for push notifications
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The views must be looked up before initFirebaseRemoteConfig, which uses progressBar
        // straight away.
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)

        // Both read extras of the launching intent. SplashActivity sets "deep_link_data" there
        // when it has a deep-link URI.
        handleDeepLinkData(intent)
        trackPushNotificationOpen(intent)
        // Initialize Firebase and webview
        initFirebaseRemoteConfig()
        // Ask for notification permissions
        askNotificationPermission()
    }

    /**
     * Track push notification opens with AppsFlyer
     */
    private fun trackPushNotificationOpen(intent: Intent?) {
        // Only string-valued extras are collected. The map just tests whether at least one exists,
        // because the SDK call receives the activity and not the map.
        intent?.extras?.let { extras ->
            val notificationData = mutableMapOf<String, String>()
            extras.keySet().forEach { key ->
                val value = extras.getString(key)
                if (value != null) {
                    notificationData[key] = value
                }
            }

            if (notificationData.isNotEmpty()) {
                try {
                    // An exception from the SDK is caught so that it cannot stop onCreate.
                    AppsFlyerLib.getInstance().sendPushNotificationData(this)
                } catch (e: Exception) {

                }
            }
        }
    }

    /**
     * Handle deep link data from AppsFlyer
     */
    private fun handleDeepLinkData(intent: Intent?) {
        intent?.let {
            // Check for AppsFlyer deep link data
            val deepLinkData = it.getStringExtra("deep_link_data")
            val afDeepLink = it.getStringExtra("appsflyer_deep_link")
            val afDeepLinkSub1 = it.getStringExtra("appsflyer_deep_link_sub1")
            val afDeepLinkSub2 = it.getStringExtra("appsflyer_deep_link_sub2")
        }
    }

    private fun askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Older versions
        // allow notifications without asking, so nothing is requested there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // The launcher's result callback is empty, so a denial changes nothing in this
                // activity.
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    private fun initFirebaseRemoteConfig() {
        // The bar is hidden only from onProgressChanged, which exists only after webViewSetup runs
        // on a successful fetch.
        progressBar.visibility = View.VISIBLE
        // A zero minimum interval makes every fetch go to the server instead of reusing cached
        // values.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(0)
            .build()
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        // Values from the XML resource apply to any key the server does not supply.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        // Fetch and activate the remote config values
        mFirebaseRemoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Check for app update and setup WebView
                    checkForUpdate(mFirebaseRemoteConfig)
                    // This runs after checkForUpdate, so an update dialog can show above the page
                    // while it starts loading.
                    webViewSetup(mFirebaseRemoteConfig)
                }
            }
    }

    /**
     * The parameter is the same instance as the field of the same name.
     */
    private fun webViewSetup(mFirebaseRemoteConfig: FirebaseRemoteConfig) {
        // JavaScript and DOM storage serve the loaded page and the scripts injected in
        // onPageFinished and injectAppsFlyerDataToWebView.
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        // Pinch zoom stays available while the on-screen zoom buttons stay hidden.
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccess = true
        webView.settings.databaseEnabled = true
        webView.settings.allowContentAccess = true
        val cookieManager = CookieManager.getInstance()
        // Third-party cookies are allowed per WebView and are off by default on Lollipop and
        // later.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView.webViewClient = object : WebViewClient() {
            // Every navigation is consumed here by returning true. Matching social-share and
            // payment-app addresses go to outside apps, "about:blank" starts NewWebViewActivity,
            // and anything else is reloaded into this same WebView.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // The test uses contains, so a listed prefix anywhere in the URL counts. A null
                // url becomes the string "null" and matches none of them.
                if (url.toString().contains("https://t.me") ||
                    url.toString().contains("https://m.facebook.com") ||
                    url.toString().contains("https://www.instagram.com") ||
                    url.toString().contains("https://twitter.com") ||
                    url.toString().contains("https://telegram.me/share/url?url=") ||
                    url.toString().contains("https://api.whatsapp.com/send") ||
                    url.toString().contains("https://www.facebook.com") ||
                    url.toString().contains("com.amazon.mobile.shopping://") ||
                    url.toString().contains("freecharge://") ||
                    url.toString().contains("intent://bhimupi.org.in") ||
                    url.toString().contains("gpay://") ||
                    url.toString().contains("mobikwik://upi") ||
                    url.toString().contains("paytmmp://") ||
                    url.toString().contains("phonepe://") ||
                    url.toString().contains("upi://pay") ||
                    url.toString().contains("whatsapp://")
                ) {
                    try {
                        // ACTION_VIEW lets the system pick an installed app. If none can handle
                        // the address, the exception is caught and the tap does nothing.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())))
                    } catch (exception: Exception) {

                    }
                } else {
                    // NewWebViewActivity finishes in its own onCreate, so the visible effect here
                    // is the progress bar turning on.
                    if (url.toString() == "about:blank") {
                        progressBar.visibility = View.VISIBLE
                        val intent = Intent(view?.context, NewWebViewActivity::class.java)
                        view?.context?.startActivity(intent)
                    } else {
                        // Loading in place keeps ordinary links inside this WebView and its back
                        // history.
                        view!!.loadUrl(url!!)
                    }
                }
                return true
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {

            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Cancelling stops any load whose certificate fails validation, so such a page is
                // not displayed.
                handler?.cancel()
            }

            // window._AF_ID_ is set after every finished page, because each navigation starts a
            // fresh JavaScript context. The UID is placed inside single quotes.
            override fun onPageFinished(view: WebView, url: String) {
                // Inject AppsFlyer UID when page is loaded
                view.evaluateJavascript(
                    "window._AF_ID_='${AppsFlyerLib.getInstance().getAppsFlyerUID(view.context)}';",
                    null
                )

            }

        }

        // Configure Chrome client
        webView.webChromeClient = object : WebChromeClient() {
            // Returning true tells the WebView that the stored callback will be answered, and
            // onActivityResult answers it. The chooser accepts any openable file type.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                mUploadMessage = filePathCallback
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "*/*"
                // onActivityResult answers the stored callback without checking request code 1.
                startActivityForResult(
                    Intent.createChooser(intent, "File Chooser"),
                    1
                )
                return true
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // Each report of 100 hides the bar and injects the data again, so the injection
                // runs once per such report.
                if (newProgress == 100) {
                    progressBar.visibility = View.GONE
                    injectAppsFlyerDataToWebView()
                }
            }
        }

        // The bridge appears as window.AppsFlyerBridge, the name the injected script checks.
        // Adding it before loadUrl makes it present on the first page.
        webView.addJavascriptInterface(AppsFlyerJSInterface(this), JS_INTERFACE_NAME)

        // The start address is whatever the activated config holds under "weblink".
        val link = mFirebaseRemoteConfig.getString("weblink")
        webView.loadUrl(link)
    }

    private fun injectAppsFlyerDataToWebView() {
        // The conversion and attribution strings are pasted in as raw JavaScript, so they must be
        // valid object text. The guard skips the call when window.AppsFlyerBridge is absent.
        val script = """
            (function() {
                if (window.AppsFlyerBridge) {
                    window.AppsFlyerBridge.onDataReady({
                        appsFlyerUID: '${AppsFlyerHelper.getAppsFlyerUID(this)}',
                        conversionData: ${AppsFlyerHelper.getConversionDataAsJson()},
                        attributionData: ${AppsFlyerHelper.getAttributionDataAsJson()}
                    });
                }
            })();
        """.trimIndent()

        webView.evaluateJavascript(script, null)
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            // On success only the single picked URI (data.data) is passed back. A result without
            // data passes null, which the WebView treats as cancelled.
            mUploadMessage?.onReceiveValue(data?.data?.let { arrayOf(it) })
        } else {
            // Cancel the file chooser request
            mUploadMessage?.onReceiveValue(null)
        }
        // Clearing it means each callback is answered at most once.
        mUploadMessage = null
    }

    /**
     * Compares the installed versionCode with the integer strings "min_version_of_app" and
     * "latest_version_of_app". For example, with current 5, min "6" gives a mandatory prompt; with
     * min "4" and latest "7", an optional one. A latest that is not an integer gives none.
     */
    private fun checkForUpdate(mFirebaseRemoteConfig: FirebaseRemoteConfig) {
        val currentVersionCode = getAppVersion(this)
        val mandateAppVersion = mFirebaseRemoteConfig.getString("min_version_of_app")
        val latestAppVersion = mFirebaseRemoteConfig.getString("latest_version_of_app")

        // currentVersionCode.toString() is never empty, so only the minimum gates this block. For
        // example, an empty min with latest "9" and current 5 shows no prompt.
        if (!TextUtils.isEmpty(mandateAppVersion) && !TextUtils.isEmpty(
                currentVersionCode.toString()
            )
        ) {
            if (checkMandateVersionApplicable(mandateAppVersion, currentVersionCode)) {
                onUpdateNeeded(true, mFirebaseRemoteConfig)
            } else if ((latestAppVersion.toIntOrNull() ?: 0) > currentVersionCode) {
                onUpdateNeeded(false, mFirebaseRemoteConfig)
            }
        }
    }

    private fun checkMandateVersionApplicable(mandate: String, current: Int): Boolean {
        try {
            // A non-integer mandate such as "abc" throws NumberFormatException and counts as not
            // applicable.
            if (mandate.toInt() > current) {
                return true
            }
        } catch (e: NumberFormatException) {

        }
        return false
    }

    private fun getAppVersion(context: Context): Int {
        return try {
            // If the package is not found, 0 is returned, so a configured min of "1" would then
            // force the mandatory prompt.
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            // Handle the exception or return a default value
            0
        }
    }

    /**
     * Both prompts are non-cancelable, so back and outside taps do not close them. The mandatory
     * one offers only "Update now", and the next onResume shows it again.
     */
    private fun onUpdateNeeded(isMandateApplicable: Boolean, mFirebaseRemoteConfig: FirebaseRemoteConfig) {
        var message =
            "A new version is found on our website, please update for better usage."
        if (isMandateApplicable) {
            message =
                "You are on an older app version. You can use the app only if you update it"
        }
        val dialogBuilder = AlertDialog.Builder(this)
            .setTitle("App Update available")
            .setCancelable(false)
            .setMessage(message)
            .setPositiveButton(
                "Update now"
            ) { dialog: DialogInterface?, which: Int ->
                openAppOnPlayStore(
                    this,
                    mFirebaseRemoteConfig
                )
            }

        // Skip is added only for the optional prompt.
        if (!isMandateApplicable) {
            dialogBuilder.setNegativeButton("Skip") { dialog: DialogInterface?, which: Int ->
                if (dialog != null) {
                    dialog.dismiss()
                }
            }
                .create()
        }

        // The check runs on every onResume, so the dialog still showing is dismissed first and
        // only one is ever shown.
        updateDialog?.dismiss()
        val dialog = dialogBuilder.create()
        dialog.show()
        updateDialog = dialog
    }

    fun openAppOnPlayStore(ctx: Context, mFirebaseRemoteConfig: FirebaseRemoteConfig) {
        // The store address is read from the "download_link" config key.
        val link = mFirebaseRemoteConfig.getString("download_link")
        openURI(ctx, Uri.parse(link), "Can't opened")
    }

    fun openURI(ctx: Context, uri: Uri?, error_msg: String?) {
        val i = Intent(Intent.ACTION_VIEW, uri)
        // NEW_TASK lets a context that is not an activity start it. NO_HISTORY keeps the opened
        // screen off the back stack once the user leaves it.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        ctx.startActivity(i)
    }

    override fun onPause() {
        super.onPause()
        // Pauses the WebView's extra processing, such as animations, while the activity is hidden.
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        // onResume also follows onCreate directly, before the fetch completes, so the first check
        // reads earlier-activated or default values.
        checkForUpdate(mFirebaseRemoteConfig)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent)
        handleDeepLinkData(intent)
    }

    override fun onBackPressed() {
        // Back navigates inside the page history only while the WebView has focus. Otherwise back
        // leaves the activity even when history exists.
        if (webView.isFocused && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        webView.clearHistory()
        // clearCache(true) also removes the disk cache. The WebView is destroyed before
        // super.onDestroy runs.
        webView.clearCache(true)
        webView.removeAllViews()
        webView.destroy()
        super.onDestroy()
    }

    /**
     * JavaScript Interface for communication between Web and Native
     */
    class AppsFlyerJSInterface(private val activity: MainActivity) {

        @JavascriptInterface
        fun logEvent(eventName: String, eventDataJson: String?) {
            activity.runOnUiThread {
                try {
                    val eventData = mutableMapOf<String, Any>()
                    // Event data arrives as JSON object text. Null or "" gives an empty map, and
                    // {"level":3} gives level -> 3. Malformed JSON throws inside the try, and the
                    // event is then dropped.
                    eventDataJson?.let { json ->
                        if (json.isNotEmpty()) {
                            val jsonObject = JSONObject(json)
                            jsonObject.keys().forEach { key ->
                                eventData[key] = jsonObject[key]
                            }
                        }
                    }
                    AppsFlyerHelper.logEvent(activity, eventName, eventData)
                } catch (e: Exception) {

                }
            }
        }

        @JavascriptInterface
        fun setUserData(userId: String, userEmail: String?) {
            activity.runOnUiThread {
                AppsFlyerHelper.setUserData(userId, userEmail)
            }
        }

        @JavascriptInterface
        fun setAdditionalData(dataJson: String) {
            activity.runOnUiThread {
                try {
                    val data = mutableMapOf<String, Any>()
                    // Unlike logEvent, dataJson cannot be null here, and empty text passes an
                    // empty map on.
                    if (dataJson.isNotEmpty()) {
                        val jsonObject = JSONObject(dataJson)
                        jsonObject.keys().forEach { key ->
                            data[key] = jsonObject[key]
                        }
                    }
                    AppsFlyerHelper.setAdditionalData(data)
                } catch (e: Exception) {

                }
            }
        }

        @JavascriptInterface
        fun getAppsFlyerUID(): String {
            // The getters return on the bridge thread without runOnUiThread, so the page receives
            // the value directly from the call.
            return AppsFlyerHelper.getAppsFlyerUID(activity)
        }

        @JavascriptInterface
        fun getConversionData(): String {
            return AppsFlyerHelper.getConversionDataAsJson()
        }

        @JavascriptInterface
        fun getAttributionData(): String {
            return AppsFlyerHelper.getAttributionDataAsJson()
        }

        @JavascriptInterface
        fun logPurchase(revenue: Double, currency: String, dataJson: String?) {
            activity.runOnUiThread {
                try {
                    val purchaseData = mutableMapOf<String, Any>()
                    dataJson?.let { json ->
                        if (json.isNotEmpty()) {
                            val jsonObject = JSONObject(json)
                            jsonObject.keys().forEach { key ->
                                purchaseData[key] = jsonObject[key]
                            }
                        }
                    }
                    AppsFlyerHelper.logPurchase(activity, revenue, currency, purchaseData)
                } catch (e: Exception) {

                }
            }
        }

        @JavascriptInterface
        fun logRegistration(method: String?) {
            activity.runOnUiThread {
                AppsFlyerHelper.logRegistration(activity, method)
            }
        }

        @JavascriptInterface
        fun logLogin(method: String?) {
            activity.runOnUiThread {
                AppsFlyerHelper.logLogin(activity, method)
            }
        }
    }
}
