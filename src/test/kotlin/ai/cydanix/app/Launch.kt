package ai.cydanix.app

import ai.cydanix.app.ui.MainActivity
import android.os.Looper
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.InetSocketAddress
import java.time.Duration

/** Launches the app the way Android's launcher does: the package's launch intent, FugoApp as the application. */
fun start(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication() as FugoApp
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

fun launch(): MainActivity = start().get()

/** Runs the main looper, as Android would, until [done] holds or [seconds] have passed. */
fun runUntil(seconds: Long = 10, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
    return done()
}

/** A request of the page, as the WebView hands it to its client. */
fun request(url: String, mainFrame: Boolean = false) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

val MainActivity.webView: WebView get() = findViewById(R.id.webView)

/** A local HTTP server on 127.0.0.1 that serves [body] at /video.mp4 and records the last other request. */
class LocalServer(private val body: ByteArray = ByteArray(0)) : AutoCloseable {
    var method: String? = null
    var headers: Headers? = null
    var received: ByteArray? = null
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val get = exchange.requestMethod == "GET"
            if (!get) {
                method = exchange.requestMethod
                headers = exchange.requestHeaders
                received = exchange.requestBody.readBytes()
            }
            val reply = if (get && exchange.requestURI.path == "/video.mp4") body else null
            exchange.sendResponseHeaders(if (get && reply == null) 404 else 200, reply?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> reply?.let { out.write(it) } }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}
