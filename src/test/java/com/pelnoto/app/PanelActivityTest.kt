/*
 * Exercises the panel screen on its own. open builds it from an explicit intent, with or without
 * the url extra. Each test reads the WebView's Robolectric shadow to see what was loaded, and
 * calls the chrome and web client callbacks directly in place of real page events. The swipe test
 * turns on real animations and draw passes, so the gesture is handled by SwipeRefreshLayout's own
 * code.
 */
package com.pelnoto.app

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PanelActivityTest {

    /**
     * Passing null leaves the extra out, to test the panel's fallback address.
     */
    private fun open(url: String? = "https://www.portal.example/panel/profil.php"): PanelActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PanelActivity::class.java)
        url?.let { intent.putExtra("url", it) }
        return Robolectric.buildActivity(PanelActivity::class.java, intent).setup().get()
    }

    private val PanelActivity.webView get() = findViewById<WebView>(R.id.webview)

    @Test
    fun panelLoadsItsUrlWithTheSettingsAndCookies() {
        val web = open().webView
        assertEquals("https://www.portal.example/panel/profil.php", shadowOf(web).lastLoadedUrl)
        // Without a url extra, the panel loads PANEL_URL.
        assertEquals(LoginActivity.PANEL_URL, shadowOf(open(null).webView).lastLoadedUrl)
        with(web.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && loadWithOverviewMode && useWideViewPort)
            assertTrue(javaScriptCanOpenWindowsAutomatically)
            assertFalse(builtInZoomControls || supportZoom())
        }
        assertTrue(CookieManager.getInstance().acceptCookie())
    }

    @Test
    fun progressBarFollowsTheLoadAndHidesAtTheEnd() {
        val panel = open()
        val bar = panel.findViewById<View>(R.id.web_progress)
        // With left at 0, setting right to 320 gives the WebView a width of 320 without a layout
        // pass, and the bar width is computed from it.
        val web = panel.webView.apply { right = 320 }
        shadowOf(web).webChromeClient.onProgressChanged(web, 40)
        assertEquals(View.VISIBLE, bar.visibility)
        // 40 percent of 320 is 128, so the bar's width follows the load progress.
        assertEquals(128, bar.layoutParams.width)
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun swipeReloadsAndThePageFinishStopsTheSpinner() {
        // Both switches make Robolectric run real view animations and draw passes, which the
        // pull-to-refresh spinner in this test relies on.
        ShadowView.setUseRealViewAnimations(true)
        ShadowView.setUseRealDrawTraversals(true)
        val panel = open()
        val swipe = panel.findViewById<SwipeRefreshLayout>(R.id.swipe)
        val time = SystemClock.uptimeMillis()
        // Every event shares one down time, as the events of one gesture must, while the event
        // time follows the clock.
        fun touch(action: Int, y: Float) =
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, 100f, y, 0))
        touch(MotionEvent.ACTION_DOWN, 100f)
        (1..8).forEach { touch(MotionEvent.ACTION_MOVE, 100f + it * 100) }
        touch(MotionEvent.ACTION_UP, 900f)
        // Two seconds of looper time let the release animation finish and the refresh listener
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1, shadowOf(panel.webView).reloadInvocations)
        assertTrue(swipe.isRefreshing)
        // The spinner keeps running until the page reports that it finished; calling
        // onPageFinished directly stands in for that.
        shadowOf(panel.webView).webViewClient.onPageFinished(panel.webView, LoginActivity.PANEL_URL)
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun backStepsThroughHistoryThenLeaves() {
        val panel = open()
        // With two entries, one step back is possible. After it, no earlier page remains, so the
        // second back press finishes the activity.
        shadowOf(panel.webView).pushEntryToHistory(LoginActivity.PANEL_URL)
        shadowOf(panel.webView).pushEntryToHistory("https://www.portal.example/panel/profil.php")
        @Suppress("DEPRECATION") panel.onBackPressed()
        assertEquals(1, shadowOf(panel.webView).goBackInvocations)
        assertFalse(panel.isFinishing)
        @Suppress("DEPRECATION") panel.onBackPressed()
        assertTrue(panel.isFinishing)
    }
}
