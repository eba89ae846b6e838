/*
 * Two window helpers on a shared instance: show narrows a dialog's window to a share of the screen
 * width, and configure makes an activity's window clear and undimmed.
 */
package proxy.ipc.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager

/**
 * Sizes dialogs and splash windows to the screen.
 */
class DialogHelper private constructor() {

    /**
     * Width in pixels of the display that the context's resources describe.
     */
    fun screenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    companion object {
        private const val DIALOG_WIDTH_RATIO = 0.85

        @JvmStatic
        val instance = DialogHelper()

        /**
         * Called after dialog.show(): the dialog takes 85% of the screen width.
         */
        @JvmStatic
        fun show(activity: Activity, dialog: Dialog) {
            // The width is 85% of the display width in pixels, truncated, so 1080 gives 918; the
            // height wraps the content.
            dialog.window?.setLayout(
                (instance.screenWidth(activity) * DIALOG_WIDTH_RATIO).toInt(),
                WindowManager.LayoutParams.WRAP_CONTENT
            )
        }

        /**
         * Called before a splash activity sets its content: a clear window without dimming, so
         * the screen below shows until the ad does.
         */
        @JvmStatic
        fun configure(activity: Activity) {
            activity.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
    }
}
