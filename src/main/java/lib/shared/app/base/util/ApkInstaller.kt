/*
 * installFile turns a File into a content URI from the FileProvider with authority
 * packageName.fileprovider. installUri then opens the installer on that URI with ACTION_VIEW.
 */
package lib.shared.app.base.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Opens the package installer for a downloaded APK.
 */
class ApkInstaller {

    /**
     * The file is shared through the app's FileProvider, as Android 7+ requires.
     */
    fun installFile(context: Context, file: File) {
        // The authority has to match a provider declared for the app, and the file has to lie in
        // one of its configured paths, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        installUri(context, uri)
    }

    fun installUri(context: Context, uri: Uri) {
        // NEW_TASK allows starting from a context that is not an activity, and
        // GRANT_READ_URI_PERMISSION lets the installer read the content URI.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }
}
