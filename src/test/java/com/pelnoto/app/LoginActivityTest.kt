/*
 * Checks the login screen through its views. Each test gets a freshly launched activity from
 * AppStart.launch, drives it with text and clicks, and asserts on visibility, texts, started
 * intents and cookies. Tests that need a server run inside PortalStub.start().use, which closes
 * the socket when the block ends.
 */
package com.pelnoto.app

import android.text.method.PasswordTransformationMethod
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PortalStub

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * JUnit makes a new instance for each test method, so every test starts from an untouched
     * screen.
     */
    private val activity = AppStart.launch()
    /**
     * The return type is generic, so callers pick the view class, as in view<EditText>(id).
     */
    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()

    @Test
    fun startShowsTheFormOnThePanelTheme() {
        assertTrue(activity is LoginActivity)
        assertEquals(R.style.Theme_Pelnoto, shadowOf(activity).callGetThemeResId())
        listOf(R.id.email_input, R.id.password_input, R.id.show_password, R.id.login_button, R.id.register_link)
            .forEach { assertTrue(view<View>(it).isShown) }
        assertEquals("Zaloguj", text(R.id.login_button))
        assertTrue(text(R.id.show_password).isNotEmpty() && text(R.id.register_link).isNotEmpty())
        assertEquals(View.GONE, view<View>(R.id.error_text).visibility)
        assertEquals(View.GONE, view<View>(R.id.progress).visibility)
    }

    @Test
    fun showPasswordTogglesReadabilityAndKeepsTheCursorAtTheEnd() {
        val password = view<EditText>(R.id.password_input).apply { setText("tajne") }
        val show = view<CheckBox>(R.id.show_password)
        show.performClick()
        assertFalse(password.transformationMethod is PasswordTransformationMethod)
        // 5 is the length of "tajne": the cursor must stay at the end after each toggle instead of
        // jumping to the start.
        assertEquals(5, password.selectionStart)
        show.performClick()
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        assertEquals(5, password.selectionStart)
    }

    @Test
    fun anEmptyFieldShowsTheHintAndSendsNothing() {
        // A value of two spaces counts as empty, so the email is trimmed before the check. The
        // second pair covers an empty password.
        for ((email, password) in listOf("  " to "tajne", "anna@example.com" to "")) {
            AppStart.logIn(activity, email, password)
            assertEquals("Podaj e-mail i hasło.", text(R.id.error_text))
            assertEquals(View.VISIBLE, view<View>(R.id.error_text).visibility)
            // An enabled button shows that no request started, since a running login disables it,
            // as the login test below asserts.
            assertTrue(view<Button>(R.id.login_button).isEnabled)
        }
    }

    @Test
    fun registerLinkOpensTheRegistrationPage() {
        view<TextView>(R.id.register_link).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(PanelActivity::class.java.name, next.component?.className)
        assertEquals("https://www.portal.example/panel/register.php", next.getStringExtra("url"))
    }

    @Test
    fun logInTrimsTheEmailEncodesThePasswordAndOpensThePanelWithTheSession() = PortalStub.start().use {
        // The spaces must be trimmed, and the & must be URL-encoded; otherwise the stub splits the
        // form at it and rejects the password.
        AppStart.logIn(activity, " anna@example.com ", "Tajne&Haslo1")
        // These three checks run before await idles the looper, so they see the screen while the
        // request is still running.
        assertFalse(view<Button>(R.id.login_button).isEnabled)
        assertEquals("Logowanie…", text(R.id.login_button))
        assertEquals(View.VISIBLE, view<View>(R.id.progress).visibility)
        // await returns the intent of the started panel, whose url extra must be the panel's start
        // page.
        assertEquals(LoginActivity.PANEL_URL, AppStart.await(activity)?.getStringExtra("url"))
        // The stub's Set-Cookie has to land in the WebView's cookie store, or the panel would open
        // signed out.
        assertTrue(CookieManager.getInstance().getCookie("https://www.portal.example").startsWith("PHPSESSID="))
        assertTrue(view<Button>(R.id.login_button).isEnabled)
        assertEquals("Zaloguj", text(R.id.login_button))
        assertEquals(View.GONE, view<View>(R.id.progress).visibility)
    }

    @Test
    fun aWrongPasswordOrNoServerShowsTheError() {
        // The stub answers this wrong password with a 200 carrying the error text, and the use
        // block then closes the server.
        PortalStub.start().use {
            AppStart.logIn(activity, "anna@example.com", "Tajne")
            assertNull(AppStart.await(activity))
        }
        assertEquals("Nieprawidłowy e-mail lub hasło.", text(R.id.error_text))
        // Correct credentials now fail, because nothing listens on the port any more, which gives
        // the connection-error text.
        AppStart.logIn(activity, "anna@example.com", "Tajne&Haslo1")
        assertNull(AppStart.await(activity))
        assertTrue(text(R.id.error_text).startsWith("Błąd połączenia: "))
    }
}
