/*
 * Collects an email and password, posts them as a form to the login endpoint on a background
 * coroutine, and opens PanelActivity when the login succeeds. doLogin checks the input and
 * switches the screen into its loading state. performLogin does the blocking HTTP exchange, copies
 * the response's session cookies into the shared CookieManager and turns the status code and body
 * text into a LoginResult. The result is handled back on the main thread, and openPanel runs only
 * after performLogin has flushed the cookies, so the panel's WebView starts with the session.
 */
package com.pelnoto.app

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    /**
     * BASE_URL prefixes the register page, and PANEL_URL is both the destination after a
     * successful login and PanelActivity's fallback when no url extra is given.
     */
    companion object {
        const val BASE_URL   = "https://www.portal.example/panel/"
        const val LOGIN_URL  = "https://www.portal.example/panel/login.php"
        const val PANEL_URL  = "https://www.portal.example/panel/index.php"
    }

    private lateinit var emailInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var errorText: TextView
    private lateinit var loginButton: Button
    private lateinit var progress: ProgressBar
    /**
     * Runs on the IO dispatcher so the blocking network calls in performLogin stay off the main
     * thread; view updates must switch back to Main.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, as the splash screen library requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        emailInput      = findViewById(R.id.email_input)
        passwordInput   = findViewById(R.id.password_input)
        errorText       = findViewById(R.id.error_text)
        loginButton     = findViewById(R.id.login_button)
        progress        = findViewById(R.id.progress)
        val showPw      = findViewById<CheckBox>(R.id.show_password)
        val registerLink = findViewById<TextView>(R.id.register_link)

        // Ensure CookieManager is active before any request
        CookieManager.getInstance().setAcceptCookie(true)

        showPw.setOnCheckedChangeListener { _, checked ->
            passwordInput.inputType = if (checked)
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            else
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            // Changing inputType moves the cursor, so it is put back at the end of the text.
            passwordInput.setSelection(passwordInput.text.length)
        }

        loginButton.setOnClickListener { doLogin() }

        registerLink.setOnClickListener {
            // The registration page opens in the same WebView screen as the panel.
            openPanel("${BASE_URL}register.php")
        }
    }

    override fun onDestroy() {
        // Cancels a running login so it neither updates this screen nor opens the panel from it.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The email is trimmed but the password is sent exactly as typed, and an empty field shows an
     * error without making any request.
     */
    private fun doLogin() {
        val email    = emailInput.text.toString().trim()
        val password = passwordInput.text.toString()

        if (email.isEmpty() || password.isEmpty()) {
            showError("Podaj e-mail i hasło.")
            return
        }

        // Disabling the button stops repeated taps from starting a second login while one is
        // running.
        setLoading(true)
        errorText.visibility = View.GONE

        scope.launch {
            val result = performLogin(email, password)
            // Views may only be touched on the main thread.
            withContext(Dispatchers.Main) {
                setLoading(false)
                when (result) {
                    is LoginResult.Success  -> openPanel(PANEL_URL)
                    is LoginResult.Error    -> showError(result.message)
                }
            }
        }
    }

    /**
     * Blocks until the exchange ends, and any exception, including a timeout after 15 s, becomes
     * an Error carrying its message.
     */
    private fun performLogin(email: String, password: String): LoginResult {
        return try {
            val conn = URL(LOGIN_URL).openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 15_000
                doOutput = true
                // Redirects are not followed, so a 3xx from the login script can count as success
                // and its Set-Cookie headers are read from this response.
                instanceFollowRedirects = false
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                setRequestProperty("User-Agent", "Portal-Android/1.0")
            }

            // Both values are URL-encoded as UTF-8, so "a+b@x" is sent as "a%2Bb%40x".
            val body = "email=${URLEncoder.encode(email, "UTF-8")}" +
                       "&password=${URLEncoder.encode(password, "UTF-8")}"

            conn.outputStream.use { it.write(body.toByteArray()) }

            // Reading responseCode sends the request and waits for the status line.
            val code = conn.responseCode

            // Collect response body; a 4xx or 5xx status carries it in the error stream
            val responseText = (if (code >= 400) conn.errorStream else conn.inputStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""

            // Gather any Set-Cookie headers
            val cookies = conn.headerFields["Set-Cookie"]
            conn.disconnect()
            if (!cookies.isNullOrEmpty()) {
                val cm = CookieManager.getInstance()
                cookies.forEach { hdr ->
                    // Register cookie so WebView can reuse the session
                    val cookie = hdr.split(";").firstOrNull()
                    if (!cookie.isNullOrEmpty()) {
                        cm.setCookie("https://www.portal.example", cookie)
                    }
                }
                // Flushing persists the cookies before the result goes back to doLogin, which then
                // opens the panel.
                cm.flush()
            }

            // Error text in the body marks rejected credentials
            val isError = responseText.contains("Nieprawidłowy", ignoreCase = true)
                       || responseText.contains("Podaj e-mail", ignoreCase = true)
            // Checked in order: 301, 302 and 303 mean success; 200 is a success only if the body
            // contains the success phrase and neither error phrase; any other 3xx is also a
            // success; otherwise an error phrase gives the credentials message, and anything else,
            // such as 500 or a 200 with no known phrase, gives the generic message with its code.
            when {
                code == 302 || code == 301 ||
                code == 303 -> LoginResult.Success
                code == 200 && !isError &&
                responseText.contains("Zalogowano")    -> LoginResult.Success
                code in 300..399                        -> LoginResult.Success
                isError                                 -> LoginResult.Error("Nieprawidłowy e-mail lub hasło.")
                else                                    -> LoginResult.Error("Błąd logowania (kod $code). Spróbuj ponownie.")
            }
        } catch (e: Exception) {
            // If the exception has no message, the text ends in "null".
            LoginResult.Error("Błąd połączenia: ${e.message}")
        }
    }

    /**
     * LoginActivity is not finished, so leaving the panel returns to the login screen.
     */
    private fun openPanel(url: String) {
        val intent = Intent(this, PanelActivity::class.java).apply {
            putExtra("url", url)
        }
        startActivity(intent)
    }

    private fun showError(msg: String) {
        errorText.text = msg
        errorText.visibility = View.VISIBLE
    }

    private fun setLoading(loading: Boolean) {
        loginButton.isEnabled = !loading
        progress.visibility   = if (loading) View.VISIBLE else View.GONE
        loginButton.text      = if (loading) "Logowanie…" else "Zaloguj"
    }

    /**
     * Success carries no data, and Error carries the text to show in errorText.
     */
    sealed class LoginResult {
        object Success : LoginResult()
        data class Error(val message: String) : LoginResult()
    }
}
