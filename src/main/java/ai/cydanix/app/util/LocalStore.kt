/*
 * Resolves files under two subfolders of the app's private files directory, creating the folder if
 * needed on each call so callers can write to it straight away.
 */
package ai.cydanix.app.util

import android.content.Context
import java.io.File

object LocalStore {

    fun getFile(context: Context, name: String): File {
        return File(folder(context, "videos"), name)
    }

    fun getStoreFile(context: Context, name: String): File {
        return File(folder(context, "store"), name)
    }

    private fun folder(context: Context, name: String): File {
        return File(context.filesDir, name).apply { mkdirs() }
    }
}
