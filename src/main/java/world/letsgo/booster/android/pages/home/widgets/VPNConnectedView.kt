/*
 * A connected-state panel that shows the remaining session time, a disconnect button and an extend
 * option, and hides itself unless the VPN is connected. Construction inflates the layout,
 * registers the view on the default EventBus and syncs once from AppSession. After that, VpnEvent
 * messages keep the status, time left and extend text current. Disconnect taps go to the attached
 * listener, and extend taps start AppSession's extend-ad flow. The only unregister call in this
 * class is unregisterBus, so owners must call it when the view is done.
 */
package world.letsgo.booster.android.pages.home.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.valtavo.logic.core.ads.bean.AdsShowStep
import com.valtavo.logic.core.proxy.VPNStatus

import kotlin.math.floor

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import proxy.ipc.data.CountryManager
import proxy.ipc.domain.session.AppSession
import proxy.ipc.domain.session.VpnStatusListener
import proxy.ipc.model.event.VpnEvent
import proxy.ipc.model.event.VpnEventType
import proxy.ipc.model.event.VpnState
import proxy.ipc.model.event.VpnTimeLeftEvent

import world.letsgo.booster.android.free.R

class VPNConnectedView : LinearLayout, View.OnClickListener {
    interface VPNConnectedViewListener {
        fun onDisconnectClick()
    }

    var childViews: ChildViews? = null
    var listener: VPNConnectedViewListener? = null

    private val statusListener =
        object : VpnStatusListener {
            // Maps a state to visibility: CONNECTED shows the panel, and CONNECTING and STOPPED
            // hide it. STOPPED also refreshes the extend text, and any other status leaves
            // visibility as it was.
            override fun onStatusChanged(messageVpnStatus: VpnState) {
                val status = messageVpnStatus.status
                when (status) {
                    VPNStatus.CONNECTED -> this@VPNConnectedView.visibility = View.VISIBLE

                    VPNStatus.CONNECTING -> this@VPNConnectedView.visibility = View.GONE

                    VPNStatus.STOPPED -> {
                        updateExtendText()
                        this@VPNConnectedView.visibility = View.GONE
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

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews(context)
    }

    fun initViews(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.layout_vpn_connected_view, null)

        // 获取子视图
        val timeLeftView = view.findViewById<TextView>(R.id.tv_vpn_connected_time_left)
        val disconnectButton = view.findViewById<Button>(R.id.btn_disconnect_vpn)
        val extendLayout = view.findViewById<LinearLayout>(R.id.layout_vpn_extend_type_2)
        val extendTextView = view.findViewById<TextView>(R.id.tv_vpn_extend_operation_type_2)

        childViews = ChildViews(timeLeftView, disconnectButton, extendLayout, extendTextView)

        view.layoutParams =
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            )
        addView(view)

        // 注册事件总线
        EventBus.getDefault().register(this)

        // 更新 VPN 状态
        updateVpnStatus()

        // 更新 Extend 文本
        updateExtendText()

        // 设置按钮点击事件
        childViews?.btnDisconnectVpn?.setOnClickListener(this)
        // Both the disconnect button and the extend row route through onClick, which tells them
        // apart by id.
        childViews?.layoutVpnExtendType2?.setOnClickListener(this)

        // 更新剩余时间
        updateTimeLeft(AppSession.instance.timeLeftSeconds())
    }

    fun unregisterBus() {
        EventBus.getDefault().unregister(this)
    }

    private fun updateExtendText() {
        val remainingTime = CountryManager.instance().remainingSeconds()
        // The text shows whole minutes rounded down; for example, 125 seconds gives floor(2.08) =
        // 2.
        val minutes = floor(remainingTime / 60.0).toLong()
        childViews?.tvVpnExtendOperationType2?.text =
            String.format(context.getString(R.string.button_extend_text), minutes)
    }

    fun updateVpnStatus() {
        // Replays the current session state through the same mapping as live events, so the panel
        // starts with the right visibility before any event arrives.
        val statusMessage = AppSession.instance.vpnState
        statusListener.onStatusChanged(statusMessage)
    }

    fun updateTimeLeft(leftSeconds: Long) {
        // AppSession.formatTimeLeft turns the seconds into the displayed text. This runs once at
        // construction and then on each time-left event.
        childViews?.tvVpnConnectedTimeLeft?.text = AppSession.formatTimeLeft(leftSeconds)
    }

    private fun onExtendStep(adShowStep: AdsShowStep) {
    }

    private fun onExtendError(throwable: Throwable) {

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Nothing happens when no listener has been attached.
            R.id.btn_disconnect_vpn -> listener?.onDisconnectClick()

            // Subscribes to the extend-ad stream, sending each step to onExtendStep and any error
            // to onExtendError.
            R.id.layout_vpn_extend_type_2 -> AppSession.instance.showExtendAd().subscribe(this::onExtendStep, this::onExtendError)

            else -> {}
        }
    }

    /**
     * Events are delivered on the main thread, so the view can be changed directly. The casts rely
     * on each event type matching its class: VpnState for status changes and VpnTimeLeftEvent for
     * time-left changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(vpnEvent: VpnEvent) {
        when (vpnEvent.type) {
            VpnEventType.ON_VPN_STATUS_CHANGED -> {
                val statusMessage = vpnEvent as VpnState
                statusListener.onStatusChanged(statusMessage)
                updateExtendText()
            }

            VpnEventType.ON_VPN_TIME_LEFT_CHANGED -> {
                updateTimeLeft((vpnEvent as VpnTimeLeftEvent).timeLeft)
            }

            VpnEventType.ON_VPN_CONNECT_DURATION_CONFIG_CHANGED -> {
                updateExtendText()
            }

            else -> {}
        }
    }

    fun setOnVPNConnectedViewListener(listener: VPNConnectedViewListener) {
        this.listener = listener
    }

    // 定义数据类，用于存储子视图
    data class ChildViews(
        val tvVpnConnectedTimeLeft: TextView,
        val btnDisconnectVpn: Button,
        val layoutVpnExtendType2: LinearLayout,
        val tvVpnExtendOperationType2: TextView,
    )
}
