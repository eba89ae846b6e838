/*
 * A singleton that enqueues a download to upgrade.apk in the app's external Downloads folder. It
 * records the returned id both as the current downloadId and as the key to that file's path.
 * setDownloadId lets callers replace the current id, and getDownloadPaths exposes the id-to-path
 * map for looking up a finished download's file.
 */
package lib.shared.app.base.util

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import java.io.File

/**
 * Downloads an upgrade APK through the system DownloadManager, and keeps the id of the download
 * in progress and the file path of each download.
 */
class ApkDownloader private constructor() {

    @Volatile
    private var downloadId = 0L

    /**
     * Keyed by the id that DownloadManager.enqueue returns, with the absolute path of the
     * destination file as the value.
     */
    private val downloadPaths = HashMap<Long, String>()

    fun getDownloadId(): Long = downloadId

    fun setDownloadId(id: Long) {
        downloadId = id
    }

    fun getDownloadPaths(): Map<Long, String> = downloadPaths

    fun download(context: Context, url: String): Long {
        // Every download uses the same file name, upgrade.apk.
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "upgrade.apk")
        val request = DownloadManager.Request(Uri.parse(url))
            .setMimeType("application/vnd.android.package-archive")
            .setDestinationUri(Uri.fromFile(file))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // enqueue returns at once with the id of the queued download; the transfer itself runs in
        // the system download service.
        val id = dm.enqueue(request)
        downloadPaths[id] = file.absolutePath
        // The latest enqueue becomes the current download.
        downloadId = id
        return id
    }

    companion object {
        private val INSTANCE = ApkDownloader()

        @JvmStatic
        fun getInstance(): ApkDownloader = INSTANCE
    }
}
