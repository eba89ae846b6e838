package com.valtavo.logic.core.receiver

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import java.io.File
import lib.shared.app.base.util.ApkDownloader
import lib.shared.app.base.util.ApkInstaller

class ApkDownloadedBroadcast : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
            // -1 is the fallback for a broadcast that has no id extra, and such broadcasts are
            // dropped on the next line.
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            if (downloadId == -1L) return
            // Only the download ApkDownloader registered passes this check. For example, with id
            // 42 tracked, a broadcast for 42 proceeds, while a broadcast for 7 belonging to any
            // other download returns here.
            if (downloadId != ApkDownloader.getInstance().getDownloadId()) return
            val query = DownloadManager.Query()
            query.setFilterById(ApkDownloader.getInstance().getDownloadId())
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val cursor = dm.query(query)
            cursor?.use {
                if (it.moveToFirst()) {
                    var columnIndex = it.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    if (DownloadManager.STATUS_SUCCESSFUL == it.getInt(columnIndex)) {
                        // Build.VERSION_CODES.M is 23, so the File branch runs on API 24 and up.
                        // Its path comes from ApkDownloader's map, keyed by the tracked id, not
                        // from the cursor.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            val filePath = ApkDownloader.getInstance().getDownloadPaths().get(ApkDownloader.getInstance().getDownloadId())
                            val file = File(filePath)
                            ApkInstaller().installFile(context, file)
                        } else {
                            columnIndex = it.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)
                            ApkInstaller().installUri(context, Uri.parse("file://" + it.getString(columnIndex)))
                        }
                        // The id is reset only after a successful install hand-off. A repeated
                        // broadcast for 42 now fails the check against 0, while a failed download
                        // keeps its id tracked.
                        ApkDownloader.getInstance().setDownloadId(0)
                    }
                }
            }
        }
    }
}
