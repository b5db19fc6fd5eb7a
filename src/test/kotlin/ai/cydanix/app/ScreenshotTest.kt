/*
 * Tests the two screenshot paths: one that uploads the window as a JPEG at once, and one through
 * screen capture, which first starts MediaProjectionService and then asks Android for capture
 * permission.
 */
package ai.cydanix.app

import ai.cydanix.app.service.MediaProjectionService
import android.app.Activity
import android.content.Context
import android.media.projection.MediaProjectionManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ScreenshotTest {

    private val activity = launch()

    @Test
    fun windowScreenshotIsPutAsASmallJpeg() {
        LocalServer().use { server ->
            activity.doScreenshot2(server.url("/shot.jpg"), """{"x-token":"abc"}""")
            assertEquals("PUT", server.method)
            assertEquals("abc", server.headers!!.getFirst("x-token"))
            val body = server.received!!
            // 0xFF 0xD8 is the JPEG start-of-image marker; the longer side is scaled to 500
            // pixels.
            assertEquals(0xFF, body[0].toInt() and 0xFF)
            assertEquals(0xD8, body[1].toInt() and 0xFF)
            val image = ImageIO.read(ByteArrayInputStream(body))
            assertEquals(500, maxOf(image.width, image.height))
        }
    }

    @Test
    fun screenCaptureStartsItsServiceAndAsksForTheCapture() {
        runUntil(3) { shadowOf(activity).peekNextStartedService() != null } // KioskService, started by the activity
        shadowOf(activity).clearStartedServices()
        activity.doScreenshot("http://127.0.0.1:1/shot.jpg", null)
        assertEquals(MediaProjectionService::class.java.name, shadowOf(activity).nextStartedService.component?.className)
        // The capture intent is not started at once; after two seconds of looper time the activity
        // asks with request code 1.
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val ask = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1, ask.requestCode)
        val manager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        assertTrue(ask.intent.filterEquals(manager.createScreenCaptureIntent()))
        activity.doScreenshot("http://127.0.0.1:1/shot.jpg", null) // while asking, another call waits
        // No second service start while the first request is pending.
        assertNull(shadowOf(activity).nextStartedService)

        val service = Robolectric.buildService(MediaProjectionService::class.java).create().get()
        // The service posts its foreground notification with id 2.
        assertEquals(2, shadowOf(service).lastForegroundNotificationId)

        // A cancelled result ends the pending request, so the next call starts the service and the
        // whole sequence again.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        activity.doScreenshot("http://127.0.0.1:1/shot.jpg", null) // refused: it asks again
        assertEquals(MediaProjectionService::class.java.name, shadowOf(activity).nextStartedService.component?.className)
    }
}
