/*
 * A square VPN control reflects the current VPN status. It inflates its layout, sizes the children
 * from the screen width, and then shows the status through text, icons, ring animations,
 * clickability and its own visibility. Status comes either from refreshStatus, which reads
 * AppSession's current state, or from EventBus events on the main thread; both go through one
 * listener that picks one of four show*State methods. Construction registers the view with
 * EventBus, so release must be called to unregister it and stop the ring animations. Clicks on the
 * inner relative layout are passed to an optional OnVPNStartViewListener.
 */
package world.letsgo.booster.android.pages.home.widgets

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.valtavo.logic.core.proxy.VPNStatus
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import proxy.ipc.domain.session.AppSession
import proxy.ipc.domain.session.VpnStatusListener
import proxy.ipc.model.event.VpnEvent
import proxy.ipc.model.event.VpnEventType
import proxy.ipc.model.event.VpnState
import proxy.ipc.util.DialogHelper
import world.letsgo.booster.android.free.R
import world.letsgo.booster.android.pages.home.HomeImageView

class VPNOperationButton : LinearLayout, View.OnClickListener {

    /**
     * Stays null until a listener is set; until then, clicks on the button do nothing.
     */
    private var onVPNStartViewListener: OnVPNStartViewListener? = null

    fun setOnVPNStartViewListener(onVPNStartViewListener: OnVPNStartViewListener) {
        this.onVPNStartViewListener = onVPNStartViewListener
    }

    interface OnVPNStartViewListener {
        fun onStartClicked()
    }

    data class ChildViews(
        val iv1: HomeImageView,
        val iv2: HomeImageView,
        val iv3: HomeImageView,
        val iv4: HomeImageView,
        val rlDisConn: RelativeLayout,
        val tvShowVpnState: TextView,
        val tvVpnConnCount: TextView,
        val ivShowVPNState: ImageView
    )

    /**
     * Assigned in initViews during construction, before any status is drawn; every later access is
     * null-safe.
     */
    private var childViews: ChildViews? = null
    private val vpnStatusListener = object : VpnStatusListener {
        override fun onStatusChanged(messageVpnStatus: VpnState) {

            // CONNECTING and STOPPING redraw only when previousStatus differs from status, because
            // each redraw cancels and restarts the ring animations. CONNECTED and STOPPED redraw
            // on every event, and other statuses are ignored. STOPPING leaves the widget's
            // visibility as it was.
            when (messageVpnStatus.status) {
                VPNStatus.CONNECTING -> {
                    if (messageVpnStatus.previousStatus != messageVpnStatus.status) {
                        showConnectingState()
                    }
                    setProgress(messageVpnStatus.progress)
                    visibility = View.VISIBLE
                }

                VPNStatus.CONNECTED -> {
                    showConnectedState()
                    // Hides the whole widget but keeps its space in the layout.
                    visibility = View.INVISIBLE
                }

                VPNStatus.STOPPING -> {
                    if (messageVpnStatus.previousStatus != messageVpnStatus.status) {
                        showStoppingState()
                    }
                    setProgress(messageVpnStatus.progress)
                }

                VPNStatus.STOPPED -> {
                    showStoppedState()
                    visibility = View.VISIBLE
                }

                else -> {}
            }
        }
    }

    constructor(context: Context) : super(context) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        initViews(context)
    }

    /**
     * The first three rings switch between their success and un-speed drawables; the fourth uses a
     * blue image while accelerating and a red one otherwise.
     */
    fun updateSpeedIcons(isAccelerating: Boolean) {
        childViews?.iv1?.setImageResource(if (isAccelerating) R.drawable.speed_success_one else R.drawable.un_speed_one)
        childViews?.iv2?.setImageResource(if (isAccelerating) R.drawable.speed_success_two else R.drawable.un_speed_two)
        childViews?.iv3?.setImageResource(if (isAccelerating) R.drawable.speed_success_three else R.drawable.un_speed_three)
        childViews?.iv4?.setImageResource(if (isAccelerating) R.drawable.is_speeding_blue else R.drawable.un_speed_red)
    }

    private fun initViews(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a root, so the layout's own root size attributes are dropped; explicit
        // params are set further down.
        val view = inflater.inflate(R.layout.layout_vpn_operation_button, null)

        val views = ChildViews(
            view.findViewById(R.id.iv1),
            view.findViewById(R.id.iv2),
            view.findViewById(R.id.iv3),
            view.findViewById(R.id.iv4),
            view.findViewById(R.id.rl_dis_conn),
            view.findViewById(R.id.tv_show_vpn_state),
            view.findViewById(R.id.tv_vpn_conn_count),
            view.findViewById(R.id.iv_show_vpn_state),
        )
        this.childViews = views

        // For example, a 1080 px wide screen times 0.7 gives a 756 px square.
        val vpnOperationButtonSize =
            (DialogHelper.instance.screenWidth(context) * VPN_OPERATION_BUTTON_SIZE_RATIO).toInt()
        view.layoutParams = LayoutParams(
            vpnOperationButtonSize,
            vpnOperationButtonSize
        )

        childViews?.rlDisConn?.let {
            val lp = it.layoutParams as RelativeLayout.LayoutParams
            // Sizes scale from a 240-unit design. With a 756 px button: 756 / 240 * 230 = 724.5,
            // which truncates to 724 px.
            val imageWidth =
                (vpnOperationButtonSize / 240f * 230).toInt()
            lp.width = imageWidth
            lp.height = imageWidth
            it.layoutParams = lp
        }

        childViews?.ivShowVPNState?.let {
            // This is LinearLayout.LayoutParams, so the icon's parent in the layout must be a
            // LinearLayout or the cast throws. With a 756 px button: 756 / 240 * 60 = 189 px.
            val lp = it.layoutParams as LayoutParams
            val imageWidth =
                (vpnOperationButtonSize / 240f * VPN_OPERATION_BUTTON_INNER_IMAGE_SIZE_RATIO).toInt()
            lp.width = imageWidth
            lp.height = imageWidth
            it.layoutParams = lp
        }

        // Pixel sizes from the same 240-unit scale. With a 756 px button, the state text is 50.4
        // px and the count text is 252 px.
        childViews?.tvShowVpnState?.setTextSize(
            TypedValue.COMPLEX_UNIT_PX, vpnOperationButtonSize / 240f * 16
        )
        childViews?.tvVpnConnCount?.setTextSize(
            TypedValue.COMPLEX_UNIT_PX, vpnOperationButtonSize / 240f * 80
        )

        addView(view)

        // Each touch action re-reads the session status and resets the icon to match. Returning
        // false leaves the event unconsumed, so the click listener still fires.
        childViews?.rlDisConn?.setOnTouchListener { _, event ->
            val childViews = childViews
            val isConnected =
                AppSession.instance.vpnState.status == VPNStatus.CONNECTED

            when (event.action) {
                MotionEvent.ACTION_DOWN -> setButtonIcon(isConnected)
                MotionEvent.ACTION_MOVE -> {
                    if (childViews == null || (false == childViews.rlDisConn.isPressed)) {
                        setButtonIcon(isConnected)
                    } else {
                        setButtonIcon(isConnected)
                    }
                }
                MotionEvent.ACTION_UP -> setButtonIcon(isConnected)
                else -> setButtonIcon(isConnected)
            }
            false
        }

        childViews?.rlDisConn?.setOnClickListener(this@VPNOperationButton)

        // Paired with the unregister in release; without that call, the bus keeps delivering
        // events to this view.
        EventBus.getDefault().register(this)
        // Draws the initial state from the session, since no event may arrive before the first
        // change.
        refreshStatus()
    }

    private fun showConnectedState() {
        setStatusText(
            context.resources.getString(R.string.main_btn_stop)
        )
        setButtonEnabled(true)

        updateSpeedIcons(true)
        updateSpeedAnimations(false)

        setButtonIcon(true)
    }

    /**
     * Only the inner relative layout is registered with this listener, and its clicks go only to
     * the external listener.
     */
    override fun onClick(view: View?) {

        when (view?.id) {
            R.id.rl_dis_conn -> {
                onVPNStartViewListener?.onStartClicked()
            }
        }
    }

    /**
     * Delivered on the main thread, so the listener can change views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: VpnEvent) {
        if (event.type == VpnEventType.ON_VPN_STATUS_CHANGED) {
            // Events of this type are treated as VpnState; any other class would throw here.
            val messageVpnStatus = event as VpnState
            vpnStatusListener.onStatusChanged(messageVpnStatus)
        }
    }

    /**
     * The button is disabled while connecting, so repeated taps cannot start another connect.
     */
    private fun showConnectingState() {
        setStatusText(
            context.resources.getString(R.string.main_btn_click_me_now)
        )
        setButtonEnabled(false)

        updateSpeedIcons(false)
        updateSpeedAnimations(true)

        setButtonIcon(false)
    }

    /**
     * Only the first three rings are animated, so only they need cancelling.
     */
    fun release() {
        childViews?.iv1?.cancelAnimation()
        childViews?.iv2?.cancelAnimation()
        childViews?.iv3?.cancelAnimation()
        EventBus.getDefault().unregister(this) //解注册EventBus
    }

    private fun showStoppedState() {
        setStatusText(
            context.resources.getString(R.string.main_btn_click_me_now)
        )
        setButtonEnabled(true)

        updateSpeedIcons(false)
        updateSpeedAnimations(false)

        setButtonIcon(false)
    }

    private fun showStoppingState() {
        setStatusText(
            context.resources.getString(R.string.main_btn_click_me_now)
        )
        setButtonEnabled(true)
        updateSpeedIcons(false)
        updateSpeedAnimations(true)
        setButtonIcon(false)
    }

    /**
     * Cancels before restarting so that no two rotations overlap. While connecting, the durations
     * are 1300/1800/2000 ms; otherwise they are 3000/6000/9000 ms.
     */
    private fun updateSpeedAnimations(isConnecting: Boolean) {
        childViews?.iv1?.cancelAnimation()
        childViews?.iv2?.cancelAnimation()
        childViews?.iv3?.cancelAnimation()

        childViews?.iv1?.startRotation(if (isConnecting) 1300L else CONNECT_CIRCLE_ANIMATION_DURATION_ALL)
        childViews?.iv2?.startRotation(if (isConnecting) 1800L else CONNECT_CIRCLE_ANIMATION_DURATION_2)
        childViews?.iv3?.startRotation(if (isConnecting) 2000L else CONNECT_CIRCLE_ANIMATION_DURATION_3)
    }

    fun refreshStatus() {
        val messageVpnStatus = AppSession.instance.vpnState
        vpnStatusListener.onStatusChanged(messageVpnStatus)
    }

    private fun setProgress(progress: Int) {

    }

    /**
     * Every status text hides the connection count and shows the state text and icon.
     */
    private fun setStatusText(text: String) {

        childViews?.tvVpnConnCount?.visibility = View.GONE
        childViews?.tvShowVpnState?.visibility = View.VISIBLE
        childViews?.ivShowVPNState?.visibility = View.VISIBLE
        childViews?.tvShowVpnState?.text = text
    }

    /**
     * Sets both flags so that taps and the pressed state both follow the status.
     */
    private fun setButtonEnabled(enabled: Boolean) {
        childViews?.rlDisConn?.isClickable = enabled
        childViews?.rlDisConn?.isEnabled = enabled
    }

    /**
     * Only a CONNECTED status shows the connected vector; every other status shows the play icon.
     */
    private fun setButtonIcon(isConnected: Boolean) {
        childViews?.ivShowVPNState?.setImageResource(if (isConnected) R.drawable.vector_vpn_conn else R.drawable.vpn_operation_play_icon)
    }

    companion object {
        // 按钮尺寸比例（相对于屏幕宽度）
        private const val VPN_OPERATION_BUTTON_SIZE_RATIO = 0.7

        // 内部图标尺寸比例（相对于按钮尺寸）
        private const val VPN_OPERATION_BUTTON_INNER_IMAGE_SIZE_RATIO = 60f

        /**
         * Ring durations in milliseconds for every state except connecting and stopping.
         */
        private const val CONNECT_CIRCLE_ANIMATION_DURATION_ALL: Long = 3000
        private const val CONNECT_CIRCLE_ANIMATION_DURATION_2: Long = 6000
        private const val CONNECT_CIRCLE_ANIMATION_DURATION_3: Long = 9000
    }
}
