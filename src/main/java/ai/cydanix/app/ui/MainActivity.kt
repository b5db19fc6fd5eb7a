/*
 * Hosts a full-screen WebView player page and exposes a JavaScript bridge to it. Through the
 * bridge the page can play native videos, stage and show extra web views, cache files, take
 * screenshots, report device statistics and schedule restarts. onCreate configures the main
 * WebView and loads the start page. After the first layout it hides the page while an intro video
 * plays, and clearPlayer shows the page again. Bridge methods are called off the UI thread, so
 * those that touch views post their work to it and share the players and webViews maps, keyed by
 * ids the page chooses. A single scheduled executor drives the periodic KioskService start and the
 * heartbeat restart timer until onStop shuts it down.
 */
package ai.cydanix.app.ui

import ai.cydanix.app.BuildConfig
import ai.cydanix.app.R
import ai.cydanix.app.receiver.BootReceiver
import ai.cydanix.app.service.KioskService
import ai.cydanix.app.service.MediaProjectionService
import ai.cydanix.app.util.Config
import ai.cydanix.app.util.LocalStore
import ai.cydanix.app.util.Logger
import ai.cydanix.app.util.Network
import ai.cydanix.app.util.Screenshot
import ai.cydanix.app.util.md5
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ComponentCallbacks2
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Base64
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.jakewharton.processphoenix.ProcessPhoenix
import io.sentry.Sentry
import io.sentry.instrumentation.file.SentryFileInputStream
import io.sentry.instrumentation.file.SentryFileReader
import io.sentry.protocol.User
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * Key in webViews for the fullscreen website on display; displayWebsiteFullscreen moves
         * the staged view into this slot.
         */
        private const val WEB_VIEW_ID = "fugo.webview.fullscreen.id.static"
        /**
         * Key in webViews for a fullscreen website that loads invisibly and waits to replace the
         * one under WEB_VIEW_ID.
         */
        private const val WEB_VIEW_PREPARE_ID = WEB_VIEW_ID + ".prepare"
        /**
         * Player id of the startup intro video; clearPlayer calls no JavaScript function for this
         * id, while it treats every other id as a callback name.
         */
        private const val INTRO_ID = "fake.fugo.intro"
        /**
         * Request code sent with the screen capture intent and matched in onActivityResult.
         */
        private const val REQUEST_SCREENSHOT = 1
        /**
         * Request code for the location permission asked on behalf of a page geolocation prompt.
         */
        private const val PERMISSION_REQUEST = 1001
    }

    /**
     * Presses counted by onBackPressed in kiosk mode; reset to 1 when a press comes 2000 ms or
     * more after firstBackClick.
     */
    private var backClickCounts = 0
    /**
     * Time in ms of the press that opened the current counting window.
     */
    private var firstBackClick = 0L
    /**
     * Stays true unless restart() clears it; while true, onDestroy marks the app as not running
     * and, outside kiosk mode, stops KioskService.
     */
    private var stopService = true
    /**
     * Set while a permission or capture dialog is pending; it keeps onWindowFocusChanged from
     * closing that dialog and keeps doScreenshot from asking again.
     */
    private var requestMode = false
    /**
     * Set after the first failed read of /proc/stat, after which getCPU returns 0 without reading
     * again.
     */
    private var cpuInfoError = false

    /**
     * Set by each playVideoFullscreen call; destroyVideoFullscreen needs one such call to have
     * happened.
     */
    private lateinit var fullScreenId: String
    private lateinit var webView: WebView
    private lateinit var root: FrameLayout
    private lateinit var screenshot: Screenshot
    /**
     * Kept with the origin below while the permission request is in flight;
     * onRequestPermissionsResult answers the page through both.
     */
    private lateinit var geoLocationCallback: GeolocationPermissions.Callback
    private lateinit var geoLocationRequestOrigin: String

    /**
     * Native video views by page-chosen id; each entry is also a child of root until clearPlayer
     * removes it.
     */
    private val players: MutableMap<String, PlayerView> = mutableMapOf()
    /**
     * Website views by id, shown inside root; removeWebView takes entries out and parks them in
     * webViewsPool.
     */
    private val webViews: MutableMap<String, WebView> = mutableMapOf()
    /**
     * Blanked web views that prepareWebsite reuses before creating new ones; destroyed in
     * onDestroy.
     */
    private val webViewsPool: MutableList<WebView> = mutableListOf()
    /**
     * Pending restart set by heartbeat; each heartbeat cancels it and schedules a new one.
     */
    private var restartFuture: ScheduledFuture<*>? = null

    /**
     * One background thread for the periodic KioskService start and the heartbeat timer; shut down
     * in onStop.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.log("onCreate")
        // Asks the system to dismiss a non-secure keyguard when this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)

        WebView.setWebContentsDebuggingEnabled(true)

        immersiveMode()
        // Marks the app as running; onDestroy writes this flag again according to stopService.
        Config.setAppRunning(this, true)
        if (!BuildConfig.LAUNCHER) {
            // Starts KioskService at once, then again one minute after each start returns, for as
            // long as the executor runs.
            executor.scheduleWithFixedDelay({
                ContextCompat.startForegroundService(this, Intent(this, KioskService::class.java))
            }, 0, 1, TimeUnit.MINUTES)
        }

        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        root = findViewById(R.id.root)
        // API 26 and later get a client that also handles renderer loss and uses the request-based
        // error callback; older versions use the callback with a failing URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.webViewClient = object : StoreWebViewClient() {
                // Returning true tells the WebView the app has handled the dead renderer, so the
                // process is not killed; restart then recreates the activity.
                override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                    Logger.log(Error("onRenderProcessGone ${detail.didCrash()} ${detail.rendererPriorityAtExit()}"))
                    restart()
                    return true
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    Logger.log(Error("onReceivedError ${request.isForMainFrame} ${request.url}"))
                    // Only a failed main-frame load of the start page triggers a reload; errors
                    // for subresources and other pages are only logged.
                    if (request.isForMainFrame && request.url.toString() == "https://player.example/") {
                        view.reload()
                    }
                }
            }
        } else {
            webView.webViewClient = object : StoreWebViewClient() {
                override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                    Logger.log(Error("onReceivedError $failingUrl"))
                    if (failingUrl == "https://player.example/") {
                        view.reload()
                    }
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // With location permission already granted, the origin is allowed and remembered at
            // once; otherwise the callback is stored and answered later from
            // onRequestPermissionsResult.
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                if (ActivityCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, true)
                } else {
                    geoLocationCallback = callback
                    geoLocationRequestOrigin = origin
                    // When a rationale should be shown, a dialog comes first and its button makes
                    // the request; requestMode is set just before each request.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        AlertDialog.Builder(this@MainActivity)
                            .setMessage("Please turn ON the GPS to make app work correctly")
                            .setNeutralButton(android.R.string.ok) { _, _ ->
                                requestMode = true
                                ActivityCompat.requestPermissions(this@MainActivity,
                                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_REQUEST)
                            }
                            .show()
                    } else {
                        requestMode = true
                        ActivityCompat.requestPermissions(this@MainActivity,
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_REQUEST)
                    }
                }
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Logger.log("chrome console->${consoleMessage.message()}", false)
                // Message, line and source are Base64 encoded without line breaks, so quotes or
                // newlines in the text cannot break the single-quoted JavaScript literal below.
                val s = Base64.encodeToString("${consoleMessage.message()} -- From line ${consoleMessage.lineNumber()} of ${consoleMessage.sourceId()}".toByteArray(), Base64.NO_WRAP)
                // The page must define window.globalAndroidLogs; it receives each console message
                // back in encoded form.
                webView.evaluateJavascript("window.globalAndroidLogs('$s')", null)
                return true
            }

            override fun getDefaultVideoPoster(): Bitmap? {
                // A blank 10 by 10 bitmap, whose pixels start fully transparent, replaces the
                // default poster a video element shows before playback.
                return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
            }
        }

        // Lets the page start media without a user touch.
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        // Allows http resources to load inside the https page.
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // Exposes this activity's @JavascriptInterface methods to the page under this name; onStop
        // removes the same name.
        webView.addJavascriptInterface(this, "FugoBridge")
        webView.loadUrl("https://player.example/")

        // Runs after the first layout, when webView has its real size; playVideoFullscreen reads
        // that size, so calling it earlier would give a 0 by 0 player.
        webView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed first so that later layout passes do not replay the intro.
                webView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // The page stays hidden behind the intro until clearPlayer for INTRO_ID makes it
                // visible again.
                webView.visibility = View.INVISIBLE
                val url = "android.resource://$packageName/${R.raw.intro}"
                playVideoFullscreen(url, 0, INTRO_ID)
            }
        })

        // Capture helper whose permission doScreenshot requests on first use.
        screenshot = Screenshot(this)

        // Hands the activity and the main WebView to AmazonIap; the purchase bridge methods below
        // forward their calls to it.
        setupIAPOnCreate()
    }

    // Serves the files of the store to the page as fugo://NAME
    private open inner class StoreWebViewClient : WebViewClient() {
        /**
         * Answers requests that use the custom scheme from the store directory, with the URL
         * authority as the file name. storeFileOf checks that name, so "../x" is refused. For
         * example, authority logo.png maps to the store entry logo.png, served with the png MIME
         * type. Refused or missing files fall through to normal loading.
         */
        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            if (request?.url?.scheme == "fugo") {
                val key = request.url.authority
                if (key != null) {
                    val file = storeFileOf(key)
                    if (file != null && file.exists()) {
                        val fis = FileInputStream(file)
                        return WebResourceResponse(getMimeType(file), "UTF-8", SentryFileInputStream.Factory.create(fis, file))
                    }
                }
            }

            return super.shouldInterceptRequest(view, request)
        }
    }

    private fun setupIAPOnCreate() {
        AmazonIap.setup(this, webView)
    }

    /**
     * Answers the stored geolocation callback with allow-and-remember or deny-and-forget. Both
     * lateinit fields must already be set, which holds because the geolocation prompt is the only
     * place that requests PERMISSION_REQUEST.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Clears the flag set before the request, so focus handling resumes.
        requestMode = false
        when (requestCode){
            PERMISSION_REQUEST -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    geoLocationCallback.invoke(geoLocationRequestOrigin, true, true)
                } else {
                    geoLocationCallback.invoke(geoLocationRequestOrigin, false, false)
                }
            }
        }
    }

    /**
     * Hides the bars again each time the activity comes back to the front.
     */
    override fun onPostResume() {
        super.onPostResume()
        immersiveMode()
    }

    /**
     * pauseTimers acts on every WebView in the process, so staged website views pause too.
     */
    override fun onPause() {
        super.onPause()
        webView.pauseTimers()
    }

    override fun onResume() {
        super.onResume()
        webView.resumeTimers()
    }

    override fun onStart() {
        super.onStart()
        Logger.log("onStart")
    }

    /**
     * Stops the executor, the capture and all web views. If the activity is not already finishing,
     * it finishes itself, and in kiosk mode it then launches a fresh instance so that leaving the
     * screen brings it back.
     */
    override fun onStop() {
        super.onStop()
        Logger.log("onStop")

        executor.shutdownNow()

        screenshot.stop()

        webView.removeJavascriptInterface("FugoBridge")
        stopWebView(webView)
        webViews.values.forEach {
            stopWebView(it)
        }

        if (!isFinishing) {
            finish()
            if(Config.isKioskMode(this)){
                val intent = Intent(this, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
        }
    }

    /**
     * Stops loading, navigates to a blank page to unload the content and pauses the view; the view
     * is not destroyed here.
     */
    private fun stopWebView(webView: WebView) {
        webView.stopLoading()
        webView.loadUrl("about:blank")
        webView.onPause()
    }

    /**
     * Destroys every WebView, including pooled ones, releases every player and stops the
     * projection service on API 28 and later.
     */
    override fun onDestroy() {
        super.onDestroy()
        Logger.log("onDestroy")

        webView.destroy()
        webViews.values.forEach { it.destroy() }
        webViewsPool.forEach { it.destroy() }
        // Iterates over a copy of the keys because clearPlayer removes entries from players.
        players.keys.toList().forEach { clearPlayer(it) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            stopService(Intent(this, MediaProjectionService::class.java))
        }
        // After restart() the app stays marked as running; after a normal end it is marked as
        // stopped.
        Config.setAppRunning(this, !stopService)
        // KioskService is stopped only on a normal end outside kiosk mode.
        if (!Config.isKioskMode(this) && stopService) {
            stopService(Intent(this, KioskService::class.java))
        }
    }

    /**
     * In kiosk mode, presses are swallowed until three of them fall within 2000 ms of the first;
     * the press after that goes through. Example: presses at 0, 500 and 900 ms set the count to 1,
     * 2 and 3, and a fourth press goes on. A third press at 2500 ms would instead restart the
     * count at 1.
     */
    override fun onBackPressed() {
        if(Config.isKioskMode(this)){
            if (backClickCounts < 3) {
                if (System.currentTimeMillis() - firstBackClick < 2000) {
                    backClickCounts++
                } else {
                    backClickCounts = 1
                    firstBackClick = System.currentTimeMillis()
                }

                return
            }
        }
        // Launcher builds open a chooser of home apps instead of closing; other builds close the
        // activity and stop KioskService.
        if (BuildConfig.LAUNCHER) try {
            val startMain = Intent(Intent.ACTION_MAIN)
            startMain.addCategory(Intent.CATEGORY_HOME)
            val chooser = Intent.createChooser(startMain, null)
            startActivity(chooser)
        } catch (t: Throwable) {
            t.printStackTrace()
        } else {
            super.onBackPressed()
            stopService(Intent(this, KioskService::class.java))
        }
    }

    /**
     * Does nothing while a dialog of this app is pending. In kiosk mode, losing focus broadcasts
     * close-system-dialogs below API 31. Gaining focus, or any change outside kiosk mode, hides
     * the bars again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (requestMode) return
        if (Config.isKioskMode(this) && !hasFocus) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            }
        } else {
            immersiveMode()
        }
    }

    /**
     * Handles only the capture request. The flag is cleared on any outcome, and on success the
     * result data, which must then be present, goes to screenshot.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.log("onActivityResult $requestCode $resultCode")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SCREENSHOT) {
            requestMode = false
            if (resultCode == Activity.RESULT_OK) {
                screenshot.onActivityResult(this, resultCode, requireNotNull(data))
            }
        }
    }

    /**
     * Covers the main WebView's area with a video. For 90 or 270 degrees the view gets swapped
     * width and height and is shifted so its centre matches the screen's. Example: a 1920 by 1080
     * WebView at 90 gives x 420, y -420 and size 1080 by 1920, centred at 960, 540. playVideo
     * applies the rotation only to texture-based views.
     */
    @JavascriptInterface
    @JvmOverloads
    fun playVideoFullscreen(url: String, orientation: Int, callback: String, surface: Boolean = false, useFlickeringFix: Boolean = false, muted: Boolean = false): Boolean {
        Logger.log("playVideoFullscreen $url $orientation $callback $surface $useFlickeringFix")
        fullScreenId = callback
        if (orientation == 90 || orientation == 270) {
            playVideo(url, orientation, (webView.width - webView.height)/2, (webView.height - webView.width)/2, webView.height, webView.width, callback, surface, useFlickeringFix, muted)
        } else {
            playVideo(url, orientation, 0, 0, webView.width, webView.height, callback, surface, useFlickeringFix, muted)
        }

        return true
    }

    @JavascriptInterface
    fun destroyVideoFullscreen(): Boolean {
        // Uses the id of the latest fullscreen video, set by playVideoFullscreen.
        return destroyVideo(fullScreenId)
    }

    /**
     * The work is posted to the UI thread, and the result is true whether or not a player existed.
     */
    @JavascriptInterface
    fun destroyVideo(callbackFunctionName: String): Boolean {
        Logger.log("destroyVideo $callbackFunctionName")
        runOnUiThread { clearPlayer(callbackFunctionName) }
        return true
    }

    /**
     * Plays url in a native player view placed over the page at x and y with the given size. id
     * keys the player and names the JavaScript function that clearPlayer later calls. Returns true
     * at once; the player is built later on the UI thread.
     */
    @JavascriptInterface
    @JvmOverloads
    fun playVideo(url: String, orientation: Int, x: Int, y: Int, width: Int, height: Int, id: String, surface: Boolean = false, useFlickeringFix: Boolean = false, muted: Boolean = false): Boolean {
        Logger.log("playVideo $url x=$x y=$y w=$width h=$height c=$id o=$orientation s=$surface")
        runOnUiThread {
            // Prefer a locally cached copy of the video
            val cacheFile = LocalStore.getFile(this, url.md5())
            // A non-empty file named after the URL's md5, as written by storeVideo, is played
            // instead of the network URL.
            val finalUri = if (cacheFile.exists() && cacheFile.length() > 0) {
                cacheFile.path
            } else {
                url
            }

            // Reuse an existing player for this id
            val old = players[id]
            // A repeat call with the same id restarts the existing player from the beginning and
            // keeps its position and size; only a view without a player falls through to a new
            // one.
            if (old != null) {
                old.player?.seekTo(0)
                old.player?.also {
                    it.play()
                    return@runOnUiThread
                }
            }
            val exoPlayer = ExoPlayer.Builder(this).build()
            if (muted) {
                exoPlayer.volume = 0f
            }
            Logger.log("useFlickeringFix=$useFlickeringFix")
            val playerView = LayoutInflater.from(this)
                .inflate(if (surface) R.layout.player_surface else R.layout.player_texture, root, false) as PlayerView
            playerView.layoutParams = FrameLayout.LayoutParams(width, height)
            playerView.x = x.toFloat()
            playerView.y = y.toFloat()
            playerView.player = exoPlayer
            val view = playerView.videoSurfaceView
            // A SurfaceView is drawn above the window unless the flicker fix is on; rotation is
            // set only on a TextureView.
            if (view is SurfaceView) {
                view.setZOrderOnTop(!useFlickeringFix)
            } else if (view is TextureView) {
                playerView.rotation = orientation.toFloat()
            }
            // With the fix the view goes in at index 0, under the page; otherwise it is appended
            // on top.
            root.addView(playerView, if (useFlickeringFix) 0 else -1)

            players[id] = playerView
            exoPlayer.addListener(PlayerEventListener(this, id, useFlickeringFix))

            // Start playing
            try {
                // Playback starts as soon as prepare has loaded enough; an IOException here
                // removes the half-built player and fires the page callback through clearPlayer.
                exoPlayer.playWhenReady = true
                exoPlayer.setMediaItem(MediaItem.fromUri(finalUri))
                exoPlayer.prepare()
            } catch (e: IOException) {
                Logger.log("error on init player")
                Logger.log(e)
                clearPlayer(id)
            }
        }

        return true
    }

    /**
     * Shows the main WebView again and calls the JavaScript function named by the id, except for
     * the intro. On a later turn of the UI queue it then releases and removes the player. An
     * unknown id still shows the page and calls the function.
     */
    @SuppressLint("SetJavaScriptEnabled")
    internal fun clearPlayer(callbackFunctionName: String) {
        Logger.log("clearPlayer $callbackFunctionName")
        webView.visibility = View.VISIBLE
        if (callbackFunctionName != INTRO_ID) {
            webView.evaluateJavascript("$callbackFunctionName()", null)
        }
        webView.post {
            val old = players.remove(callbackFunctionName)
            if (old != null) {
                old.player?.release()
                root.removeView(old)
            }
        }
    }

    /**
     * Downloads url into the store under name on the calling thread; returns false if storeFileOf
     * refuses the name or the download throws.
     */
    @JavascriptInterface
    fun storeFile(url: String, name: String): Boolean  {
        return try {
            val file = storeFileOf(name) ?: return false
            Network.downloadFile(url, file)
            true
        } catch (t: Throwable) {
            Logger.log(t)
            false
        }
    }

    @JavascriptInterface
    fun removeFile(name: String): Boolean {
        // Returns false when the name is refused or the file could not be deleted, for example
        // because it does not exist.
        return storeFileOf(name)?.delete() ?: false
    }

    /**
     * Accepts a name only if its canonical file lies directly in the store directory, taken as the
     * parent of the entry for "_". Example: "a.png" passes, while "../a.png" and "sub/a.png"
     * resolve elsewhere and give null.
     */
    private fun storeFileOf(name: String): File? {
        val file = LocalStore.getStoreFile(this, name).canonicalFile
        val dir = LocalStore.getStoreFile(this, "_").canonicalFile.parentFile
        return if (dir != null && file.parentFile == dir) file else null
    }

    /**
     * Caches a video under the md5 of its URL, so playVideo finds it only when given the same URL
     * string.
     */
    @JavascriptInterface
    fun storeVideo(url: String): Boolean  {
        return try {
            Network.downloadFile(url, LocalStore.getFile( this, url.md5()))
            true
        } catch (t: Throwable) {
            Logger.log(t)
            false
        }
    }

    @JavascriptInterface
    fun removeVideo(url: String): Boolean {
        // Deletes that cache file; returns false when it was missing or could not be deleted.
        return LocalStore.getFile(this, url.md5()).delete()
    }

    /**
     * Recreates the activity, not the process. stopService is cleared first so onDestroy keeps
     * KioskService and the running flag. It can be called from the bridge or the timer thread
     * because the UI work is posted.
     */
    @JavascriptInterface
    fun restart() {
        Logger.log("restart()")
        stopService = false
        runOnUiThread {
            finish()
            startActivity(Intent(this, MainActivity::class.java))
        }
    }

    @JavascriptInterface
    fun hardRestart() {
        Logger.log("hardRestart()")
        // Restarts the whole process through ProcessPhoenix.
        ProcessPhoenix.triggerRebirth(this)
    }

    @JavascriptInterface
    fun setIds(tenantId: String, playerId: String) {
        Logger.log("setIds($tenantId, $playerId)")
        Firebase.crashlytics.setUserId(tenantId)
        Firebase.crashlytics.setCustomKey("playerId", playerId)
        Sentry.configureScope {
            val user = User()
            user.id = tenantId
            user.data = mapOf("playerId" to playerId)
            it.user = user
        }
    }

    @JavascriptInterface
    fun setAutostart(enable: Boolean) {
        Logger.log("setAutostart($enable)")
        val cmp = ComponentName(this, BootReceiver::class.java)
        packageManager.setComponentEnabledSetting(cmp, if (enable) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!canDrawOverlays()) {
                try {
                    startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        }
    }

    @JavascriptInterface
    fun setKiosk(enable: Boolean) {
        // Stored in Config, where onStop, onBackPressed, onWindowFocusChanged and onDestroy read
        // it.
        Config.setKioskMode(this, enable)
    }

    @JavascriptInterface
    fun getCPU(): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || cpuInfoError) {
            return 0
        }

        return try {
            val prev = getCpuInfo()
            Thread.sleep(360)
            val now = getCpuInfo()

            max(0, min(100, ((now.first - prev.first) * 100 / (now.second - prev.second)).toInt()))
        } catch (t: Throwable) {
            cpuInfoError = true
            0
        }
    }

    // Reads busy and total jiffies from the first line of /proc/stat
    private fun getCpuInfo(): Pair<Long, Long> {
        // The first line holds a label followed by counters. After splitting on spaces, fields 1
        // to 3 are summed as busy time and fields 4 to 7 are added to it for the total. The limit
        // of 9 leaves any later counters joined in the last field, which is not read.
        return BufferedReader(SentryFileReader("/proc/stat")).use {
            it.readLine()
        }.split(Pattern.compile("[ ]+"), 9).let{
            val user = it[1].toLong() + it[2].toLong() + it[3].toLong()
            Pair(user, user + it[4].toLong() + it[5].toLong() + it[6].toLong() + it[7].toLong())
        }
    }

    /**
     * Returns the bytes used and total of the filesystem holding cacheDir as JSON, where used is
     * total minus usable space. Example: total 32000 and usable 12000 give used 20000.
     */
    @JavascriptInterface
    fun getDisk(): String? {
        cacheDir?.also {
            return "{ \"used\": ${it.totalSpace - it.usableSpace}, \"total\": ${it.totalSpace} }"
        }

        return null
    }

    @JavascriptInterface
    fun getMemory(): String? {
        // Same JSON shape for RAM, with used computed as total memory minus available memory.
        getSystemService(Context.ACTIVITY_SERVICE)?.also {
            val info = ActivityManager.MemoryInfo()
            (it as ActivityManager).getMemoryInfo(info)

            return "{ \"used\": ${info.totalMem - info.availMem}, \"total\": ${info.totalMem} }"
        }

        return null
    }

    @JavascriptInterface
    fun getViewSize(): String {
        // Size in pixels of the main WebView, which is 0 by 0 before the first layout.
        return "{ \"width\":${webView.width}, \"height\":${webView.height} }"
    }

    /**
     * Does nothing while requestMode is set. If the capture is not ready, it only starts the
     * permission flow and returns. On API 28 and later it starts MediaProjectionService first and
     * makes the request 2000 ms later. Once ready, later calls capture asynchronously, shrink the
     * image to a 500 px longer side and send it as an 85-quality JPEG through Network.put with
     * headers parsed from JSON.
     */
    @JavascriptInterface
    fun doScreenshot(url: String, headers: String? = null) {
        if (!requestMode) {
            if (!screenshot.isReady) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    startForegroundService(Intent(this, MediaProjectionService::class.java))
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    requestMode = true
                    startActivityForResult(screenshot.createCaptureIntent(), REQUEST_SCREENSHOT)
                } else {
                    Handler(mainLooper).postDelayed({
                        requestMode = true
                        startActivityForResult(screenshot.createCaptureIntent(), REQUEST_SCREENSHOT)
                    }, 2000)
                }
                return
            }

            screenshot.getScreenshotAsync {
                try {
                    var bitmap = it
                    if (bitmap != null && !bitmap.isRecycled) {
                        val isHorizontal = bitmap.width > bitmap.height
                        val maxSize = 500
                        // Example: a 1920 by 1080 capture gives rate 500 * 1080 / 1920 = 281.25,
                        // so the thumbnail is 500 by 281; a portrait 1080 by 1920 capture gives
                        // 281 by 500.
                        val rate = if (isHorizontal) {
                            maxSize.toDouble() * (bitmap.height.toDouble() / bitmap.width.toDouble())
                        } else {
                            maxSize.toDouble() * (bitmap.width.toDouble() / bitmap.height.toDouble())
                        }
                        val preview = rate.toInt()

                        // OPTIONS_RECYCLE_INPUT frees the full-size capture once the thumbnail is
                        // made.
                        bitmap = ThumbnailUtils.extractThumbnail(bitmap, if (isHorizontal) maxSize else preview, if (isHorizontal) preview else maxSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)

                        val bos = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos)

                        Network.put(url, bos.toByteArray(), headers?.parseHeaders() ?: mapOf())
                    }
                } catch (t: Throwable) {
                    Logger.log(t)
                }
            }
        }
    }

    /**
     * Draws this window's view tree into a bitmap instead of using screen capture, so no
     * permission is needed and only what the views draw into a canvas is included. It then applies
     * the same 500 px scaling and upload as doScreenshot.
     */
    @JavascriptInterface
    fun doScreenshot2(url: String, headers: String? = null){
        try {
            // Nothing is sent when the window or its decor view is missing; a view not yet laid
            // out makes createBitmap throw, and the error is logged.
            window?.decorView?.rootView?.also {
                val bitmap = Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                it.draw(canvas)

                val isHorizontal = it.width > it.height
                val maxSize = 500
                val rate = if (isHorizontal) {
                    maxSize.toDouble() * (it.height.toDouble() / it.width.toDouble())
                } else {
                    maxSize.toDouble() * (it.width.toDouble() / it.height.toDouble())
                }
                val preview = rate.toInt()

                val bitmapSmall = ThumbnailUtils.extractThumbnail(bitmap, if (isHorizontal) maxSize else preview, if (isHorizontal) preview else maxSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)

                val bos = ByteArrayOutputStream()
                bitmapSmall.compress(Bitmap.CompressFormat.JPEG, 85, bos)

                Network.put(url, bos.toByteArray(), headers?.parseHeaders() ?: mapOf())
            }
        } catch (t: Throwable) {
            Logger.log(t)
        }
    }


    /**
     * The purchase-related bridge methods forward to AmazonIap and return nothing to the page
     * here.
     */
    @JavascriptInterface
    fun amazonPurchase(sku: String){
        AmazonIap.purchase(sku)
    }

    @JavascriptInterface
    fun notifyFulfillment(receiptId: String, fulfillmentResult: String){
        AmazonIap.notifyFulfillment(receiptId, fulfillmentResult)
    }

    @JavascriptInterface
    fun getPurchaseUpdates(reset: Boolean){
        AmazonIap.getPurchaseUpdates(reset)
    }

    @JavascriptInterface
    fun getUserData(){
        AmazonIap.getUserData()
    }

    @JavascriptInterface
    fun getProductData(skus: Array<String>){
        AmazonIap.getProductData(skus)
    }

    /**
     * A literal number, independent of BuildConfig.
     */
    @JavascriptInterface
    fun getAPKVersionCode(): Int {
        return 61
    }

    @JavascriptInterface
    fun getAPKVersion(): String {
        return "2.26"
    }

    @JavascriptInterface
    fun getDeviceModel(): String {
        return Build.MODEL
    }

    @JavascriptInterface
    fun getAndroidVersion(): String {
        return Build.VERSION.RELEASE
    }

    @JavascriptInterface
    fun openURL(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Acts as a watchdog: each call replaces the pending restart with one timeoutMs milliseconds
     * away, so restart runs only when the page stops calling for that long. Text that is not a
     * whole number is ignored and leaves the earlier timer running. Example: calls every 10 s with
     * "30000" never let the timer fire.
     */
    @JavascriptInterface
    fun heartbeat(timeoutMs: String) {
        timeoutMs.toLongOrNull()?.apply {
            restartFuture?.cancel(true)
            restartFuture = executor.schedule({
                Logger.log("restart timer")
                restart()
            }, this, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Loads url into a hidden web view at x and y with the given size, reusing a pooled view when
     * one is available; displayWebsite shows it later. Any view already under id is first blanked
     * and pooled. code goes to PrepareWebsiteClient, and orientation appears only in the log.
     */
    @JavascriptInterface
    fun prepareWebsite(url: String, code: String, orientation: Int, x: Int, y: Int, width: Int, height: Int, id: String) {
        Logger.log("prepareWebsite $url x=$x y=$y w=$width h=$height id=$id o=$orientation c=$code")
        runOnUiThread {
            // Remove prev web view
            removeWebView(id)

            // Reuse a pooled web view or create a new one
            val view = webViewsPool.removeFirstOrNull() ?: WebView(this).apply {
                // Only new views get these settings; pooled views come from prepareWebsite too and
                // keep the settings from their creation.
                settings.mediaPlaybackRequiresUserGesture = false
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                // Sites see a desktop Chrome user agent instead of the WebView one.
                settings.userAgentString = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/108.0.0.0 Safari/537.36"
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            }
            view.layoutParams = FrameLayout.LayoutParams(width, height)
            view.x = x.toFloat()
            view.y = y.toFloat()
            view.visibility = View.INVISIBLE
            // A fresh client is set on each load, carrying this call's code.
            view.webViewClient = PrepareWebsiteClient(code)

            // Start processing
            view.loadUrl(url)
            // Added last, so it sits above earlier children, including the main page.
            root.addView(view)
            webViews[id] = view
        }
    }

    /**
     * Uses the same swapped, centred geometry as playVideoFullscreen for 90 and 270 degrees,
     * stored under WEB_VIEW_PREPARE_ID.
     */
    @JavascriptInterface
    fun prepareWebsiteFullscreen(url: String, code: String, orientation: Int) {
        Logger.log("prepareWebsiteFullscreen $url $code")
        if (orientation == 90 || orientation == 270) {
            prepareWebsite(url, code, orientation, (webView.width - webView.height)/2, (webView.height - webView.width)/2, webView.height, webView.width, WEB_VIEW_PREPARE_ID)
        } else {
            prepareWebsite(url, code, orientation, 0, 0, webView.width, webView.height, WEB_VIEW_PREPARE_ID)
        }
    }

    /**
     * If a staged view exists, it replaces the shown one, which is pooled, and is then made
     * visible; with nothing staged, this only shows the current fullscreen view again.
     */
    @JavascriptInterface
    fun displayWebsiteFullscreen() {
        Logger.log("displayWebsiteFullscreen")
        runOnUiThread {
            webViews.remove(WEB_VIEW_PREPARE_ID)?.also {
                // Replace the currently displayed fullscreen web view with the prepared one
                removeWebView(WEB_VIEW_ID)

                webViews[WEB_VIEW_ID] = it
            }
            displayWebsite(WEB_VIEW_ID)
        }
    }

    /**
     * Unknown ids are ignored.
     */
    @JavascriptInterface
    fun displayWebsite(id: String) {
        Logger.log("displayWebsite $id")
        runOnUiThread {
            webViews[id]?.run {
                visibility = View.VISIBLE
            }
        }
    }

    @JavascriptInterface
    fun destroyWebsiteFullscreen() {
        Logger.log("destroyWebsiteFullscreen")
        destroyWebsite(WEB_VIEW_ID)
    }

    /**
     * The view is blanked and pooled, not destroyed.
     */
    @JavascriptInterface
    fun destroyWebsite(id: String) {
        Logger.log("destroyWebsite $id")
        runOnUiThread {
            removeWebView(id)
        }
    }

    /**
     * Before API 23 overlay drawing needs no runtime grant, so the result is true.
     */
    @JavascriptInterface
    fun canDrawOverlays(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.canDrawOverlays(this)
        } else true
    }

    /**
     * Returns true if either secure setting can be read and is not -1. A missing setting throws,
     * the error is ignored and the next setting is checked; both missing gives false.
     */
    @JavascriptInterface
    fun isEnergySaverEnabled(): Boolean {
        try {
            if (Settings.Secure.getInt(contentResolver, "sleep_timeout") != -1) {
                return true
            }
        } catch (t: Throwable) {
        }
        try {
            if (Settings.Secure.getInt(contentResolver, "attentive_timeout") !=  -1) {
                return true
            }
        } catch (t: Throwable) {
        }

        return false
    }

    // Open the app page in Google Play
    @JavascriptInterface
    fun openGooglePlay() {
        // Restricted to the Play Store app by setting its package.
        Intent().also {
            it.action = Intent.ACTION_VIEW
            it.data = Uri.parse("https://play.google.com/store/apps/details?id=ai.fugo.player")
            it.`package` = "com.android.vending"
            startActivity(it)
        }
    }

    // Get fugo unique id ( aka android_id )
    @JavascriptInterface
    fun getUniqFugoId(): String? {
        // Settings.Secure.ANDROID_ID, which on API 26 and later differs per signing key and user.
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Turns a JSON object string into a header map; for example {"X-Key":"a1","X-Count":2} gives
     * X-Key=a1 and X-Count=2, since getString turns non-string values into text. Invalid JSON is
     * logged and yields an empty map, so the upload goes without headers.
     */
    private fun String.parseHeaders(): Map<String, String> {
        return try {
            with (JSONObject(this)) {
                keys().asSequence().associateWith {
                    getString(it)
                }
            }
        } catch (t: Throwable) {
            Logger.log(t)
            mapOf()
        }
    }

    /**
     * Stops and blanks the view, detaches it from root and parks it in the pool; it is neither
     * paused nor destroyed, so prepareWebsite can reuse it directly. An unknown id does nothing.
     */
    private fun removeWebView(id: String) {
        webViews.remove(id)?.apply {
            stopLoading()
            loadUrl("about:blank")
            root.removeView(this)
            webViewsPool.add(this)
        }
    }

    /**
     * Hides the status and navigation bars; in sticky immersive mode a swipe shows them briefly
     * and they hide again.
     */
    @Suppress("DEPRECATION")
    private fun immersiveMode() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    @Suppress("DEPRECATION")
    private fun normalMode() {
        // Clears the flags set by immersiveMode.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    /**
     * Opens system settings in a new task and clears that task's existing activities.
     */
    private fun openSettings(){
        Intent(Settings.ACTION_SETTINGS).also {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(it)
        }
    }

    /**
     * Looks up the type from the path's extension in lower case; for example clip.MP4 gives mp4
     * and then video/mp4. An unknown extension returns defaultMime.
     */
    private fun getMimeType(file: File, defaultMime: String = "*/*"): String {
        MimeTypeMap.getFileExtensionFromUrl(file.toString())?.let {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.lowercase(Locale.ROOT)) ?: defaultMime
        }

        return defaultMime
    }

    /**
     * Restarts the whole process when the system reports low memory.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        Logger.log("onLowMemory")
        ProcessPhoenix.triggerRebirth(this)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Only the running-critical level restarts the process; other levels are only passed to
        // super.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            Logger.log("onTrimMemory")
            Logger.log(level)
            ProcessPhoenix.triggerRebirth(this)
        }
    }
}
