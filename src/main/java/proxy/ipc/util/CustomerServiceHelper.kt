/*
 * Opens customer support: the Intercom messenger when the account allows it, otherwise the support
 * URL in whatever app handles it.
 */
package proxy.ipc.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.valtavo.app.base.R
import com.valtavo.app.base.data.AccountManager
import com.valtavo.app.base.util.LogRecorder
import io.intercom.android.sdk.Intercom

object CustomerServiceHelper {

    /**
     * Opens the Intercom messenger where Intercom is set up, else the support page.
     */
    @JvmStatic
    fun openChat(context: Context) {
        val accounts = AccountManager.getInstance()
        // Both checks must hold; if either is false, the support URL from resources is opened
        // instead.
        if (accounts.isIntercomAvailable() && accounts.isIntercomEnabled()) {
            Intercom.client().displayMessenger()
        } else {
            openLink(context, context.getString(R.string.support_url))
        }
    }

    /**
     * Opens the link in a browser; nothing opens when no app handles it.
     */
    @JvmStatic
    fun openLink(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Starting an activity from outside an activity needs FLAG_ACTIVITY_NEW_TASK, so the flag
        // is added for any other context.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // With no app to handle the link, the call returns quietly; a failure while starting is
        // logged and not thrown.
        if (intent.resolveActivity(context.packageManager) != null) {
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                LogRecorder.log("openLink failed: $url", e)
            }
        }
    }
}
