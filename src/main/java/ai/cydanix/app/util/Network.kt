/*
 * Blocking HTTP helpers with 5-second connect and read timeouts. downloadFile streams a URL into a
 * file and lets I/O errors reach the caller. put uploads raw bytes and returns whether the server
 * answered with a 2xx code, logging any failure instead of throwing.
 */
package ai.cydanix.app.util

import io.sentry.instrumentation.file.SentryFileOutputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object Network {

    private const val TIMEOUT_CONNECTION = 5000
    private const val TIMEOUT_READ = 5000

    @Throws(IOException::class)
    fun downloadFile(url: String, file: File) {
        Logger.log("downloadFile $url --->>> $file")
        // The file stream goes through Sentry's factory so its writes are instrumented, and it is
        // buffered; use closes both streams even when reading fails.
        URL(url).openConnection().apply {
            connectTimeout = TIMEOUT_CONNECTION
            readTimeout = TIMEOUT_READ
        }.getInputStream()?.use { input ->
            BufferedOutputStream(SentryFileOutputStream.Factory.create(FileOutputStream(file), file)).use { output ->
                val dataBuffer = ByteArray(1024 * 100)
                // read returns -1 at end of stream; a 0 would also end the loop, because only
                // positive counts are written and keep it going.
                do {
                    val bytesRead = input.read(dataBuffer)
                    if (bytesRead > 0) {
                        output.write(dataBuffer, 0, bytesRead)
                    }
                } while (bytesRead > 0)
            }
        }
    }

    fun put(url: String, bytes: ByteArray, headers: Map<String, String>): Boolean {
        return try {
            URL(url)
                .openConnection()
                .run {
                    (this as HttpURLConnection).apply {
                        connectTimeout = TIMEOUT_CONNECTION
                        readTimeout = TIMEOUT_READ
                        // This is set before the caller's headers, so a caller entry with the same
                        // key replaces it.
                        setRequestProperty("Content-Type", "application/octet-stream")
                        requestMethod = "PUT"
                        for ((key, value) in headers) {
                            setRequestProperty(key, value)
                        }
                        doOutput = true
                        // Getting the output stream opens the connection; the body is written and
                        // the stream closed before the response code is read.
                        outputStream.use { it.write(bytes) }
                    }
                }
                .run {
                    try {
                        // Any code in 200..299 counts as success, so 204 returns true and 404
                        // returns false; disconnect runs either way.
                        responseCode.also(Logger::log) in 200..299
                    } finally {
                        disconnect()
                    }
                }
        } catch (e: Throwable) {
            Logger.log(e)
            false
        }
    }
}
