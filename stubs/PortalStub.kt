// Stand-in for the portal's sign-in at www.portal.example, which can't be had here: an HTTPS
// server on this machine answering POST /panel/login.php, checked against stubs/accounts.txt
// (one "e-mail password" a line). stubs/hosts points www.portal.example at it.
package stubs

import java.io.File
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import kotlin.concurrent.thread

object PortalStub {

    /** Listens on [port] with the key that the JVM's trust store (made by build.sh) holds. */
    fun start(port: Int = 443): SSLServerSocket {
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, pass)
        val context = SSLContext.getInstance("TLS")
        context.init(kmf.keyManagers, null, null)
        val server = context.serverSocketFactory.createServerSocket(port) as SSLServerSocket
        thread(isDaemon = true) {
            while (!server.isClosed) runCatching { server.accept().use(::answer) }
        }
        return server
    }

    private fun answer(socket: Socket) {
        val input = socket.getInputStream().bufferedReader()
        val request = input.readLine() ?: return
        val headers = generateSequence { input.readLine()?.takeIf { it.isNotEmpty() } }.toList()
        val length = headers.firstOrNull { it.startsWith("Content-Length:", ignoreCase = true) }
            ?.substringAfter(':')?.trim()?.toInt() ?: 0
        val body = CharArray(length).also { input.read(it) }.concatToString()
        val form = body.split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val email = form["email"].orEmpty()
        val password = form["password"].orEmpty()
        val reply = when {
            !request.startsWith("POST /panel/login.php ") -> "404 Not Found\r\n\r\n"
            email.isEmpty() || password.isEmpty() -> "200 OK\r\n\r\nPodaj e-mail i hasło."
            File("stubs/accounts.txt").readLines().any { it == "$email $password" } ->
                "302 Found\r\nLocation: index.php\r\nSet-Cookie: PHPSESSID=${UUID.randomUUID()}; path=/\r\n\r\n"
            else -> "200 OK\r\n\r\nNieprawidłowy e-mail lub hasło."
        }
        socket.getOutputStream().write("HTTP/1.1 $reply".toByteArray())
    }
}
