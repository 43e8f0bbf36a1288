package com.solvavel.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun loadsTheRemoteWeblinkAndShowsTheSpinnerUntilProgress100() {
        val activity = startLoaded()
        val webView = shadowOf(activity.webView)

        assertEquals(START_PAGE, webView.lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        webView.webChromeClient.onProgressChanged(activity.webView, 100)
        assertEquals(View.GONE, activity.progressBar.visibility)
    }

    @Test
    fun aFailedFetchLoadsNothingAndKeepsTheSpinner() {
        // With no config file the fetch fails.
        val activity = start(null).get()

        // Waits 300 ms; false means nothing was loaded in that time, and the spinner stays.
        assertFalse(idleMainUntil(300) { shadowOf(activity.webView).lastLoadedUrl != null })
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
    }

    @Test
    fun aMinVersionAboveTheAppsGivesTheMandatoryPromptWhoseUpdateOpensTheDownloadLink() {
        // By these tests, a min version of 2 is above the app's version and 1 is not.
        val activity = startLoaded(mapOf(
            "weblink" to START_PAGE, "min_version_of_app" to "2", "latest_version_of_app" to "2",
            "download_link" to "https://example.com/app.apk"
        ))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()

        assertEquals(
            "You are on an older app version. You can use the app only if you update it",
            shadowOf(dialog).message
        )
        // The mandatory prompt can't be dismissed: it is not cancelable and shows no negative
        // button.
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The button's action is dispatched through the main looper, so idle before reading the
        // started activity.
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://example.com/app.apk"), opened.data)
        // Flags are compared exactly, so any other flag on the view intent fails this.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY, opened.flags)
    }

    @Test
    fun aNewerLatestVersionWithANonNumericMinGivesTheOptionalPromptOnEveryResume() {
        // A non-numeric min version gives no mandatory prompt; the newer latest version still
        // gives the optional one.
        val controller = start(mapOf(
            "weblink" to START_PAGE, "min_version_of_app" to "beta", "latest_version_of_app" to "2"
        ))
        assertTrue(idleMainUntil { shadowOf(controller.get().webView).lastLoadedUrl != null })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()

        assertEquals(
            "A new version is found on our website, please update for better usage.",
            shadowOf(dialog).message
        )
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        // The check runs again on each resume, so a dismissed optional prompt comes back as a new
        // dialog.
        controller.pause().resume()
        val again: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(again !== dialog && again.isShowing)
    }

    @Test
    fun aMinVersionNotAboveTheAppsWithALatestThatIsNoNumberGivesNoPrompt() {
        // An empty latest version counts as no number, so no prompt at all.
        startLoaded(mapOf("weblink" to START_PAGE, "min_version_of_app" to "1", "latest_version_of_app" to ""))

        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun listedLinksGoToOtherAppsAboutBlankOpensNewWebViewActivityOthersLoadInPlace() {
        val activity = startLoaded()
        val webView = shadowOf(activity.webView)
        val client = webView.webViewClient

        // True means the WebView does not load the link itself; another app gets it and the page
        // stays on START_PAGE.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "upi://pay?pa=shop@bank"))
        val external = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals(Uri.parse("upi://pay?pa=shop@bank"), external.data)
        assertEquals(START_PAGE, webView.lastLoadedUrl)

        client.shouldOverrideUrlLoading(activity.webView, "about:blank")
        val blank = shadowOf(activity).nextStartedActivity
        assertEquals(NewWebViewActivity::class.java.name, blank.component!!.className)
        // Given about:blank, NewWebViewActivity finishes at once.
        assertTrue(Robolectric.buildActivity(NewWebViewActivity::class.java, blank).setup().get().isFinishing)

        // Other links load in the same WebView.
        client.shouldOverrideUrlLoading(activity.webView, "https://example.com/next")
        assertEquals("https://example.com/next", webView.lastLoadedUrl)
    }

    @Test
    fun aPagesFileChooserGetsThePickedFileOrNullWhenNoneIsPicked() {
        val activity = startLoaded()
        val chrome = shadowOf(activity.webView).webChromeClient
        // Starts non-null so that null afterwards proves the callback was called with null.
        var answer: Array<Uri>? = arrayOf()
        val callback = ValueCallback<Array<Uri>> { answer = it }

        assertTrue(chrome.onShowFileChooser(activity.webView, callback, null))
        // The GET_CONTENT request is wrapped in a system chooser, and is read back from its
        // EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        @Suppress("DEPRECATION")
        val content = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, content.action)
        assertTrue(content.hasCategory(Intent.CATEGORY_OPENABLE))
        assertEquals("*/*", content.type)
        val picked = Uri.parse("content://files/1")
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), answer)

        chrome.onShowFileChooser(activity.webView, callback, null)
        // Reset so the next answer comes from this pick, not the earlier one.
        answer = arrayOf()
        shadowOf(activity).receiveResult(
            shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
        )
        // RESULT_OK without data answers null, not an empty array.
        assertNull(answer)

        chrome.onShowFileChooser(activity.webView, callback, null)
        shadowOf(activity).receiveResult(
            shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null
        )
        // A cancelled pick also answers null.
        assertNull(answer)
    }

    @Test
    fun anSslErrorCancelsTheLoad() {
        val activity = startLoaded()
        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() {
                cancelled = true
            }
        }

        // A null SslError is enough here: the handler is cancelled without the error being read.
        shadowOf(activity.webView).webViewClient.onReceivedSslError(activity.webView, handler, null)
        assertTrue(cancelled)
    }

    @Test
    fun backGoesBackInTheFocusedWebViewThenClosesTheActivity() {
        val activity = startLoaded()
        val webView = shadowOf(activity.webView)
        // Two history entries leave one step to go back.
        webView.pushEntryToHistory(START_PAGE)
        webView.pushEntryToHistory("https://example.com/next")
        // Robolectric's WebView has no provider to take focus, so this does what View.requestFocus does.
        ReflectionHelpers.callInstanceMethod<Unit>(
            View::class.java, activity.webView, "handleFocusGainInternal",
            ClassParameter.from(Int::class.java, View.FOCUS_DOWN), ClassParameter.from(Rect::class.java, null)
        )
        assertTrue(activity.webView.isFocused)

        // The first press goes back one entry; the second finds none and finishes the activity.
        activity.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notificationPermissionIsAskedOnlyWhenNotGranted() {
        // Without the grant, the start asks for POST_NOTIFICATIONS.
        val asked = start(null).get()
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(asked).lastRequestedPermission.requestedPermissions
        )

        // Granted for the whole application, so the next start in this test sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertNull(shadowOf(start(null).get()).lastRequestedPermission)
    }

    @Test
    fun pauseAndResumeReachTheWebViewAndDestroyDestroysIt() {
        val controller = start(null)
        val webView = shadowOf(controller.get().webView)

        // setup() runs through resume, which must reach the WebView.
        assertTrue(webView.wasOnResumeCalled())
        controller.pause()
        assertTrue(webView.wasOnPauseCalled())
        controller.stop().destroy()
        assertTrue(webView.wasDestroyCalled())
    }
}
