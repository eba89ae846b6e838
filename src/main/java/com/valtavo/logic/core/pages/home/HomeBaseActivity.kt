/*
 * Stays registered on EventBus from onCreate to onDestroy to hear AppBackgroundEvent, which sets a
 * flag. The next onStart consumes that flag and launches the main intent with REQUEST_HOT_START.
 * onActivityResult then calls the onRefresh hook only for that request code when the result is
 * RESULT_OK.
 */
package com.valtavo.logic.core.pages.home

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import com.valtavo.app.base.model.event.AppBackgroundEvent
import com.valtavo.logic.core.application.LetsBaseApplication
import com.valtavo.logic.core.pages.base.BaseSwipeBackActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Base of the home screen. When the app comes back from the background it starts the app's main
 * intent (the hot-start splash) for a result, and refreshes on RESULT_OK.
 */
abstract class HomeBaseActivity : BaseSwipeBackActivity() {

    /**
     * Set by onAppBackground and read and cleared in onStart, so one trip to the background gives
     * one launch.
     */
    private var backFromBackground = false

    /**
     * The hook that subclasses override to update their screen after a successful hot start.
     */
    open fun onRefresh() {}

    fun setFullScreen(fullScreen: Boolean) {
        if (fullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration spans the stopped state, so the background event can arrive while the
        // activity is not visible.
        EventBus.getDefault().register(this)
    }

    /**
     * MAIN delivery makes the write on the UI thread, the same thread that reads the flag in
     * onStart.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAppBackground(event: AppBackgroundEvent) {
        backFromBackground = true
    }

    override fun onStart() {
        super.onStart()
        if (backFromBackground) {
            // Cleared before launching, so a later onStart does not launch again.
            backFromBackground = false
            startActivityForResult(LetsBaseApplication.INSTANCE.createMainIntent(this), REQUEST_HOT_START)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code or result leaves the screen as it is.
        if (requestCode == REQUEST_HOT_START && resultCode == RESULT_OK) {
            onRefresh()
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    companion object {
        /**
         * The request code that identifies the hot-start launch in onActivityResult.
         */
        const val REQUEST_HOT_START = 1001
    }
}
