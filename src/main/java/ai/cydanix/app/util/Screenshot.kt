/*
 * Captures the device screen as bitmaps through a MediaProjection. The caller launches
 * createCaptureIntent and passes the result to onActivityResult; start then reads display metrics,
 * builds a VirtualDisplay that mirrors into an ImageReader, and starts watching orientation.
 * getScreenshotAsync reads the newest frame on a new thread, and a rotation change rebuilds the
 * display and reader at the new size under the same lock. When the projection stops, all of this
 * is torn down and isReady turns false.
 */
package ai.cydanix.app.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.util.DisplayMetrics
import android.view.Display
import android.view.OrientationEventListener
import java.nio.ByteBuffer
import kotlin.concurrent.thread

@Suppress("BlockingMethodInNonBlockingContext")
class Screenshot(activity: Activity) {

    private val projectionManager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null

    private var orientationChangeCallback: OrientationChangeCallback? = null
    private var metrics: DisplayMetrics? = null
    /**
     * Last bitmap produced; it is returned again when no newer frame is available.
     */
    private var screenshot: Bitmap? = null

    private var density: Int = 0
    private var width: Int = 0
    private var height: Int = 0
    /**
     * Starts at 0, so the first orientation event that reports a different rotation triggers a
     * rebuild.
     */
    private var rotation: Int = 0
    /**
     * Set in displayMetrics, so createVirtualDisplay and the orientation callback need start to
     * have run first.
     */
    private lateinit var display: Display

    fun onActivityResult(activity: Activity, resultCode: Int, data: Intent) {
        Logger.log("Activity result")
        mediaProjection = projectionManager.getMediaProjection(resultCode, data)
        start(activity)
    }

    private fun registerOrientationChangeCallback(activity: Activity) {
        if (orientationChangeCallback == null) {
            orientationChangeCallback = OrientationChangeCallback(activity).apply {
                canDetectOrientation()
                enable()
            }
        }
    }

    private fun displayMetrics(activity: Activity) {
        metrics = activity.resources.displayMetrics.apply {
            this@Screenshot.density = densityDpi
            display = activity.windowManager.defaultDisplay
        }
        Logger.log("Metrics displayed")
    }

    fun createCaptureIntent(): Intent = projectionManager.createScreenCaptureIntent()

    fun stop() {
        mediaProjection?.stop()
    }

    /**
     * True from onActivityResult until the stop callback clears the projection.
     */
    val isReady: Boolean get() = mediaProjection != null

    private fun start(activity: Activity) {
        Logger.log("start")
        displayMetrics(activity)
        createVirtualDisplay()
        registerOrientationChangeCallback(activity)
        mediaProjection?.registerCallback(MediaProjectionStopCallback(), null)
    }

    fun getScreenshotAsync(callback: (Bitmap?) -> Unit) {
        // The callback runs on the new thread, not the caller's; it gets null only if no frame has
        // been captured yet or a capture failed.
        thread { callback(getScreenshot()) }
    }

    /**
     * Locks the same monitor as the orientation callback, so a rebuild cannot close the reader in
     * the middle of a read.
     */
    @Synchronized
    private fun getScreenshot(): Bitmap? {
        Logger.log("getScreenshot display")
        try {
            imageReader?.let { reader ->
                reader.acquireLatestImage()?.use { image ->
                    val planes = image.planes
                    val buffer = planes[0].buffer
                    val pixelStride = planes[0].pixelStride
                    val rowStride = planes[0].rowStride
                    // Rows may be padded: width 1080, pixelStride 4 and rowStride 4352 give
                    // rowPadding 4352 - 4320 = 32 bytes.
                    val rowPadding = rowStride - pixelStride * width

                    screenshot = createBitmap(buffer, pixelStride, rowPadding)
                }
            }
        } catch (e: Throwable) {
            Logger.log(e)
            // Stopping the projection fires MediaProjectionStopCallback, which releases the
            // display and reader.
            mediaProjection?.stop()
            screenshot = null
        }
        return screenshot
    }

    private fun createVirtualDisplay() {
        Logger.log("createVirtualDisplay")
        val point = Point()
        display.getRealSize(point)
        width = point.x
        height = point.y

        // Two buffered images let acquireLatestImage drop an older frame and keep the newest.
        val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)

        // Without a projection this stays null, yet the reader is still stored and never receives
        // frames.
        virtualDisplay = mediaProjection?.createVirtualDisplay(
            SCREENCAP_NAME, width, height,
            density, VIRTUAL_DISPLAY_FLAGS, reader.surface, null, null
        )

        imageReader = reader
    }

    private fun createBitmap(buffer: ByteBuffer, pixelStride: Int, rowPadding: Int): Bitmap {
        // Padded rows are widened to fit the buffer exactly, e.g. 1080 + 32 / 4 = 1088 pixels,
        // then cropped back to width when padding exists.
        return Bitmap.createBitmap(
            width + rowPadding / pixelStride,
            height,
            Bitmap.Config.ARGB_8888
        ).apply { copyPixelsFromBuffer(buffer) }
            .let { if (rowPadding == 0) it else Bitmap.createBitmap(it, 0, 0, width, height) }
    }

    private fun cleanUpVirtualDisplay() {
        virtualDisplay?.release()
        virtualDisplay = null
    }

    private fun cleanUpImageReader() {
        imageReader?.setOnImageAvailableListener(null, null)
        imageReader?.close()
        imageReader = null
    }

    private fun disableOrientationChangeCallback() {
        orientationChangeCallback?.disable()
        orientationChangeCallback = null
    }

    private inner class OrientationChangeCallback(context: Context) : OrientationEventListener(context) {
        @SuppressLint("WrongConstant")
        override fun onOrientationChanged(orientation: Int) {
            Logger.log("onOrientationChanged")
            synchronized(this@Screenshot) {
                // Orientation events that keep the same display rotation are ignored.
                display.rotation.let {
                    if (it != rotation) {
                        rotation = it
                        try {
                            cleanUpVirtualDisplay()
                            cleanUpImageReader()
                            // The real size is read again here, so width and height swap after a
                            // quarter turn.
                            createVirtualDisplay()
                        } catch (e: Exception) {
                            Logger.log(e)
                        }
                    }
                }
            }
        }
    }

    private inner class MediaProjectionStopCallback : MediaProjection.Callback() {
        override fun onStop() {
            Logger.log("stopping projection")
            cleanUpVirtualDisplay()
            cleanUpImageReader()
            disableOrientationChangeCallback()
            mediaProjection?.unregisterCallback(this)
            // A new capture intent and onActivityResult are needed before screenshots work again.
            mediaProjection = null
        }
    }

    companion object {
        private const val SCREENCAP_NAME = "screencap"
        private const val VIRTUAL_DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR
    }
}
