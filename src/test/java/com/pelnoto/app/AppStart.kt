/*
 * Drives the app under Robolectric from outside, in a fixed order. launch resolves and starts the
 * launcher activity, logIn fills in and submits its form, await pumps the main looper until the
 * submission either starts an activity or shows an error, and show prints the visible leaf views.
 * The start test chains these steps while the portal stub serves inside its use block, and the
 * other test classes reuse launch, logIn and await.
 */
package com.pelnoto.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PortalStub

/**
 * The app's start where Robolectric is the Android host: opens the activity that the manifest
 * names for the launcher, as Android's launcher does, and prints what the screen shows. Given
 * -Demail=… -Dpassword=…, it types them, taps Zaloguj against the portal stand-in (stubs/) and
 * prints the screen that results. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    companion object {
        fun launch(): Activity {
            val app = RuntimeEnvironment.getApplication()
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.packageName)
            // single() throws unless exactly one activity in this package answers MAIN with
            // LAUNCHER, so a second launcher entry makes the launch fail rather than choosing one.
            val info = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
            intent.setClassName(info.packageName, info.name)
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(info.name) as Class<Activity>
            // setup() runs create, start, postCreate, resume and visible, so views are attached
            // and isShown reports real visibility.
            return Robolectric.buildActivity(type, intent).setup().get()
        }

        fun logIn(activity: Activity, email: String, password: String) {
            activity.findViewById<EditText>(R.id.email_input).setText(email)
            activity.findViewById<EditText>(R.id.password_input).setText(password)
            activity.findViewById<View>(R.id.login_button).performClick()
        }

        /** Waits for the login's answer: the activity that it starts, or null when an error shows. */
        fun await(activity: Activity): Intent? {
            // 200 rounds with a 50 ms sleep cap the wait at about 10 seconds plus idle time.
            // Running out returns null, just as an error does.
            repeat(200) {
                // Runs queued main-thread work, such as a result posted from a background thread,
                // before each check.
                shadowOf(Looper.getMainLooper()).idle()
                shadowOf(activity).nextStartedActivity?.let { return it }
                if (activity.findViewById<View>(R.id.error_text).isShown) return null
                Thread.sleep(50)
            }
            return null
        }

        fun show(activity: Activity) {
            println("== ${activity.javaClass.simpleName}")
            show(activity.window.decorView)
        }

        private fun show(view: View) {
            if (!view.isShown) return
            // Groups print nothing themselves and only leaves reach println. A hidden group cuts
            // off its whole subtree through the isShown check above.
            if (view is ViewGroup) return (0 until view.childCount).forEach { show(view.getChildAt(it)) }
            // Views without an id (NO_ID is -1) get an empty name instead of a failing resource
            // lookup.
            val name = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
            val text = (view as? TextView)?.let { "\"${it.text}\"" + if (it.hint != null) " (${it.hint})" else "" }
            println("${view.javaClass.simpleName} $name ${text.orEmpty()}")
        }
    }

    @Test
    fun start() = PortalStub.start().use {
        val login = launch()
        show(login)
        // Without -Demail the run ends after printing the login screen.
        val email = System.getProperty("email") ?: return
        logIn(login, email, System.getProperty("password").orEmpty())
        // On an error or a timeout, the login screen is printed again, now with its error text.
        val next = await(login) ?: return show(login)
        // Robolectric only records the started intent, so the panel is built from it by hand.
        val panel = Robolectric.buildActivity(PanelActivity::class.java, next).setup().get()
        show(panel)
        val url = shadowOf(panel.findViewById<WebView>(R.id.webview)).lastLoadedUrl
        println("URL: $url\nCookie: ${CookieManager.getInstance().getCookie(url)}")
    }
}
