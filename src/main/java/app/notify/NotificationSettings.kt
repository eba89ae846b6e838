/*
 * Reports whether the app may post notifications, and opens the system screen where the user can
 * change that. isNotificationEnabled asks NotificationManagerCompat through the application
 * instance, so it needs no caller context. openNotificationSettings builds one settings intent
 * chosen by SDK level and starts it if an activity resolves it. When nothing resolves or the start
 * throws, it falls back to the app details page. Neither failure is reported to the caller.
 */
package app.notify

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat

import com.valtavo.logic.core.application.LetsBaseApplication

import com.valtavo.app.base.util.LogRecorder

/**
 * 通知权限帮助类
 */
object NotificationSettings {

    val isNotificationEnabled: Boolean
        get() {
            val notificationManagerCompat =
                NotificationManagerCompat.from(LetsBaseApplication.INSTANCE)
            return notificationManagerCompat.areNotificationsEnabled()
        }

    fun openNotificationSettings(context: Context) {
        Intent().apply {

            // 根据 Android 版本进行区分
            when {
                // Android 8.0+ 直接跳转
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                    // From API 26 the target package goes in Settings.EXTRA_APP_PACKAGE.
                    action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    putExtra(Settings.EXTRA_APP_PACKAGE, LetsBaseApplication.INSTANCE.packageName)
                }
                // Android 5.0 - Android 7.1
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                    action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    putExtra("app_package", LetsBaseApplication.INSTANCE.packageName)
                    putExtra("app_uid", LetsBaseApplication.INSTANCE.applicationInfo.uid)
                }
                // 5.0 以下版本跳转到一般的应用管理页面
                else -> {
                    // Below Lollipop the notification screen is not requested at all; the app
                    // details page is addressed by a package: URI built from the package name.
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    putExtra("package", LetsBaseApplication.INSTANCE.packageName)
                    data = Uri.fromParts("package", LetsBaseApplication.INSTANCE.packageName, null)
                }
            }
        }.also {
            // A null from resolveActivity means no installed activity handles the intent; that and
            // an exception from startActivity both count as failure and trigger the fallback
            // below.
            var isOpenSuccess = if (it.resolveActivity(context.packageManager) == null) {
                false
            } else {
                try {
                    context.startActivity(it)
                    true
                } catch (e: Exception) {
                    LogRecorder.log("startActivity Unexpected Exception caught: $e")
                    false
                }
            }
            if (!isOpenSuccess) {
                // The fallback targets the app details page with a package: URI; if it too fails
                // to resolve or start, the call ends quietly after logging.
                Intent().apply {
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    putExtra("package", LetsBaseApplication.INSTANCE.packageName)
                    data = Uri.fromParts("package", LetsBaseApplication.INSTANCE.packageName, null)
                }.also {
                    if (it.resolveActivity(context.packageManager) != null) {
                        try {
                            context.startActivity(it)
                        } catch (e: Exception) {
                            LogRecorder.log("startActivity Unexpected Exception caught: $e")
                        }
                    }
                }
            }
        }
    }

}
