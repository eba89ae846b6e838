/*
 * Gives subclasses a template onCreate driven by open hooks, a left-edge swipe gesture detected in
 * dispatchTouchEvent, and cleanup of subscriptions and dialogs in onDestroy. swipeStartX carries
 * the gesture from ACTION_DOWN to ACTION_UP and is reset on every up. addDialog fills the dialogs
 * list and onDestroy empties it. showUpgradeDialog builds a non-cancelable dialog, registers it
 * and hands the URL to ApkDownloader on confirm.
 */
package com.valtavo.logic.core.pages.base

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.FragmentManager
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import com.valtavo.app.base.R
import com.valtavo.app.base.api.model.ApiUpgradeResponse
import io.reactivex.rxjava3.disposables.CompositeDisposable
import lib.shared.app.base.util.ApkDownloader

/**
 * Base of the app's screens. onCreate runs onPreCreate before the content, shows the action bar
 * with getTitleResId only when getShowsToolbar, sets getLayoutId and calls initFragment. New
 * intents go to handleNewIntent. While swipe-back is on, a swipe from the left edge finishes the
 * activity. Subscriptions in disposables and dialogs registered with addDialog end with it.
 */
abstract class BaseSwipeBackActivity : Activity() {

    /**
     * onDestroy clears it, which disposes every subscription it holds.
     */
    val disposables = CompositeDisposable()

    private val dialogs = ArrayList<Dialog>()

    /**
     * Read through isSwipeBackEnabled, which a subclass may override instead.
     */
    private var swipeBackEnabled = true

    /**
     * -1 means no gesture is in progress; otherwise it holds the x where a down event landed
     * inside the edge strip.
     */
    private var swipeStartX = -1f

    /**
     * The platform fragment manager, under the name the screens use.
     */
    val supportFragmentManager: FragmentManager
        get() = fragmentManager

    /**
     * Runs before super.onCreate, so no action bar or content is set up yet.
     */
    open fun onPreCreate(savedInstanceState: Bundle?) {}

    /**
     * Returning null skips setContentView.
     */
    open fun getLayoutId(): Int? = null

    open fun initFragment(savedInstanceState: Bundle?) {}

    /**
     * Receives every new intent after it has been stored with setIntent.
     */
    open fun handleNewIntent(intent: Intent?) {}

    open fun getShowsToolbar(): Boolean = true

    open fun getTitleResId(): Int? = null

    open fun isSwipeBackEnabled(): Boolean = swipeBackEnabled

    fun setSwipeBackEnabled(enabled: Boolean) {
        swipeBackEnabled = enabled
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        onPreCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
        // The action bar may be absent in the theme, so both branches go through safe calls.
        if (getShowsToolbar()) {
            actionBar?.show()
            getTitleResId()?.let { setTitle(it) }
        } else {
            actionBar?.hide()
        }
        getLayoutId()?.let { setContentView(it) }
        // initFragment runs after the content view is set, so containers in the layout exist.
        initFragment(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent comes first, so getIntent() inside handleNewIntent returns the new intent.
        setIntent(intent)
        handleNewIntent(intent)
    }

    /**
     * A swipe that starts within the left edge and travels a third of the width finishes the
     * activity.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (isSwipeBackEnabled()) {
            // The 24dp strip is converted with the screen density; for example, it is 72px at
            // density 3.0.
            val edge = resources.displayMetrics.density * SWIPE_EDGE_DP
            when (ev.actionMasked) {
                // A down outside the strip stores -1, so the matching up cannot finish the
                // activity.
                MotionEvent.ACTION_DOWN -> swipeStartX = if (ev.x <= edge) ev.x else -1f
                MotionEvent.ACTION_UP -> {
                    // Falls back to the screen width while the decor view is not laid out and
                    // reports width 0.
                    val width = window.decorView.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
                    // Only the net distance from down to up counts; for example, a width of 1080
                    // needs more than 360px of travel to the right.
                    if (swipeStartX >= 0 && ev.x - swipeStartX > width / 3f) {
                        swipeStartX = -1f
                        finish()
                        // Returning true keeps the up event from the views, since super is not
                        // called.
                        return true
                    }
                    swipeStartX = -1f
                }
            }
        }
        // All other events, including move events, reach the views unchanged.
        return super.dispatchTouchEvent(ev)
    }

    fun addDialog(dialog: Dialog) {
        dialogs.add(dialog)
    }

    /**
     * False once finish() has been called or the activity has been destroyed.
     */
    fun isAlive(): Boolean = !isFinishing && !isDestroyed

    /**
     * Asks to upgrade; confirm downloads the new APK.
     */
    fun showUpgradeDialog(info: ApiUpgradeResponse.ApiUpgradeInfo) {
        // setCancelable(false) stops back presses and outside taps from dismissing it, so only the
        // two buttons close it.
        val dialog = AlertDialog.Builder(this, R.style.DialogStyle)
            .setCancelable(false)
            .setTitle(R.string.dialog_title_upgrade)
            .setMessage(info.message)
            .setPositiveButton(R.string.dialog_btn_upgrade) { d, _ ->
                d.dismiss()
                // With a null url the dialog still closes and nothing is downloaded.
                info.url?.let { ApkDownloader.getInstance().download(this, it) }
            }
            .setNegativeButton(R.string.dialog_btn_later) { d, _ -> d.dismiss() }
            .create()
        // Registered so that onDestroy dismisses it if it is still showing.
        addDialog(dialog)
        dialog.show()
    }

    override fun onDestroy() {
        disposables.clear()
        // Only showing dialogs are dismissed; the list is then emptied so it holds no dialogs
        // after destruction.
        dialogs.forEach { if (it.isShowing) it.dismiss() }
        dialogs.clear()
        super.onDestroy()
    }

    companion object {
        /**
         * The width of the left-edge strip, in dp, where a swipe may begin.
         */
        private const val SWIPE_EDGE_DP = 24f
    }
}
