/*
 * Tests the layers the page can lay over its WebView in the root layout: positioned and
 * full-screen players, cached downloads, files served under the fugo scheme, and prepared
 * websites. Each test starts after the intro has ended, and reads results from the root's children
 * and the last JavaScript the main WebView evaluated.
 */
package ai.cydanix.app

import ai.cydanix.app.ui.PrepareWebsiteClient
import ai.cydanix.app.util.LocalStore
import ai.cydanix.app.util.md5
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MediaTest {

    /**
     * Launching and waiting for the intro in the constructor gives every test a fresh activity
     * whose root is down to one child.
     */
    private val activity = launch()
    private val root: FrameLayout = activity.findViewById(R.id.root)
    private val web = shadowOf(activity.webView)
    /**
     * Real MP4 bytes from the source tree, served by the local server.
     */
    private val video = File("src/main/res/raw/intro.mp4").readBytes()
    private val intro = "android.resource://${activity.packageName}/${R.raw.intro}"

    init {
        runUntil { root.childCount == 1 } // the intro has ended
    }

    private fun <T : View> views(type: Class<T>) = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance(type)

    /**
     * single() fails the test unless exactly one player view is in the root.
     */
    private fun player() = views(PlayerView::class.java).single()

    @Test
    fun videoPlaysAtItsPlaceAndCallsThePageWhenItEnds() {
        // Per the asserts, 90 becomes the rotation, 20 the y offset and 160 by 90 the layout size;
        // with these flags the player uses a TextureView, is muted and starts at once.
        activity.playVideo(intro, 90, 10, 20, 160, 90, "onEnd", false, false, true)
        val view = player()
        val exo = view.player as ExoPlayer
        assertEquals(160, view.layoutParams.width)
        assertEquals(90, view.layoutParams.height)
        assertEquals(20f, view.y)
        assertTrue(view.videoSurfaceView is TextureView)
        assertEquals(90f, view.rotation)
        assertEquals(0f, exo.volume)
        assertTrue(exo.playWhenReady)

        // the same id again restarts it from 0
        exo.seekTo(500)
        activity.playVideo(intro, 0, 0, 0, 160, 90, "onEnd")
        // The same view and player are reused; no second view is added.
        assertSame(view, player())
        assertEquals(0, exo.currentPosition)

        // When the intro ends, the view leaves the root, the player is released and the page
        // callback runs as onEnd().
        assertTrue(runUntil { root.childCount == 1 })
        assertEquals("onEnd()", web.lastEvaluatedJavascript)
        assertTrue(exo.isReleased)
    }

    @Test
    fun failedOrDestroyedVideoIsReleasedAndCallsThePage() {
        // A missing file fails playback; with these arguments the view uses a SurfaceView, and the
        // failure removes it and calls onFail().
        activity.playVideo("file:///nowhere/missing.mp4", 0, 0, 0, 100, 100, "onFail", true)
        assertTrue(player().videoSurfaceView is SurfaceView)
        assertTrue(runUntil { root.childCount == 1 })
        assertEquals("onFail()", web.lastEvaluatedJavascript)

        activity.webView.right = 300 // the host gives its WebView no size of its own
        activity.webView.bottom = 200
        activity.playVideoFullscreen(intro, 270, "onStop")
        val view = player()
        // Rotation 270 swaps the 300 by 200 size to 200 wide and 300 high, then shifts it by (300
        // - 200) / 2 = 50 in x and -50 in y so the turned view stays centred.
        assertEquals(200, view.layoutParams.width)
        assertEquals(300, view.layoutParams.height)
        assertEquals(50f, view.x)
        assertEquals(-50f, view.y)
        // The callback runs at once; the view leaves the root afterwards.
        activity.destroyVideoFullscreen()
        assertEquals("onStop()", web.lastEvaluatedJavascript)
        assertTrue(runUntil { root.childCount == 1 })
        assertTrue((view.player as ExoPlayer).isReleased)
    }

    @Test
    fun storedVideoIsPlayedFromTheCacheUntilRemoved() {
        LocalServer(video).use { server ->
            val url = server.url("/video.mp4")
            assertTrue(activity.storeVideo(url))
            val cached = LocalStore.getFile(activity, url.md5())
            assertArrayEquals(video, cached.readBytes())

            activity.playVideo(url, 0, 0, 0, 100, 100, "v")
            // Playing the stored URL loads the cached file's path rather than the network URL.
            assertEquals(cached.path, player().player!!.currentMediaItem!!.localConfiguration!!.uri.toString())

            assertTrue(activity.removeVideo(url))
            assertFalse(cached.exists())
            // The server answers 404 here, so storeVideo returns false.
            assertFalse(activity.storeVideo(server.url("/missing.mp4")))
        }
        // The socket accepts the connection but never replies; storeVideo must return false before
        // the 15 second join ends, or stored stays null and the assert fails.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { stalled -> // takes the request, never answers
            var stored: Boolean? = null
            thread { stored = activity.storeVideo("http://127.0.0.1:${stalled.localPort}/video.mp4") }.join(15_000)
            assertEquals(false, stored)
        }
    }

    @Test
    fun storedFilesAreServedToThePageAsFugoUrls() {
        LocalServer(video).use { server ->
            assertTrue(activity.storeFile(server.url("/video.mp4"), "intro.mp4"))
            // A name containing .. is refused and writes nothing outside the store folder.
            assertFalse(activity.storeFile(server.url("/video.mp4"), "../escape.mp4"))
            assertFalse(File(activity.filesDir, "escape.mp4").exists())

            val response = web.webViewClient.shouldInterceptRequest(activity.webView, request("fugo://intro.mp4"))!!
            assertEquals("video/mp4", response.mimeType)
            assertArrayEquals(video, response.data.readBytes())
            assertNull(web.webViewClient.shouldInterceptRequest(activity.webView, request("fugo://other.mp4")))

            assertTrue(activity.removeFile("intro.mp4"))
            assertFalse(LocalStore.getStoreFile(activity, "intro.mp4").exists())
        }
    }

    @Test
    fun preparedWebsitesRunTheirCodeShowAndAreKeptForReuse() {
        // Loads into a new invisible WebView at y 6 and width 200, with PrepareWebsiteClient set
        // to run start() when the page finishes.
        activity.prepareWebsite("https://site.example/", "start()", 0, 5, 6, 200, 100, "w")
        val view = views(WebView::class.java).last()
        val prepared = shadowOf(view)
        assertEquals("https://site.example/", prepared.lastLoadedUrl)
        assertEquals(View.INVISIBLE, view.visibility)
        assertEquals(200, view.layoutParams.width)
        assertEquals(6f, view.y)
        assertTrue(prepared.webViewClient is PrepareWebsiteClient)
        prepared.webViewClient.onPageFinished(view, "https://site.example/")
        assertEquals("start()", prepared.lastEvaluatedJavascript)

        activity.displayWebsite("w")
        assertEquals(View.VISIBLE, view.visibility)
        activity.destroyWebsite("w")
        assertFalse(view.parent === root)

        // full screen: the prepared view is swapped in for the displayed one, and the pool serves it again
        activity.prepareWebsiteFullscreen("https://one.example/", "", 0)
        assertSame(view, views(WebView::class.java).last())
        activity.displayWebsiteFullscreen()
        assertEquals(View.VISIBLE, view.visibility)
        // A second full-screen preparation takes a fresh view; displaying it removes the first,
        // and destroying it leaves only the main WebView.
        activity.prepareWebsiteFullscreen("https://two.example/", "", 0)
        val second = views(WebView::class.java).last()
        activity.displayWebsiteFullscreen()
        assertFalse(view.parent === root)
        assertEquals(View.VISIBLE, second.visibility)
        activity.destroyWebsiteFullscreen()
        assertEquals(listOf(activity.webView), views(WebView::class.java))
    }
}
