/*
 * Builds the home view and wires its three widgets: the operation button calls
 * AppSession.instance.connect() only when the VPN status is STOPPED, and the connected view's
 * disconnect click calls AppSession.instance.stop(). refresh() asks both VPN widgets to re-read
 * their status and reloads the banner ads. The lifecycle callbacks pass resume, pause and destroy
 * on to the widgets. On first creation, the activity's intent is read for a reward tip.
 */
package app.home.fragment

import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.valtavo.logic.core.pages.home.widgets.HomeBannerView
import com.valtavo.logic.core.proxy.VPNStatus
import proxy.ipc.domain.session.AppSession
import proxy.ipc.ui.base.IntentHandler
import world.letsgo.booster.android.free.R
import world.letsgo.booster.android.pages.home.widgets.VPNConnectedView
import world.letsgo.booster.android.pages.home.widgets.VPNOperationButton

/**
 * The home screen: the connect button, the connected panel, the Pro link and the home ad. The
 * button connects through AppSession and the panel's disconnect stops it.
 */
class HomeFragment : Fragment(), IntentHandler {

    /**
     * Set in onCreateView from the inflated layout and null before that, so every use goes through
     * a safe call.
     */
    private var vpnOperationButton: VPNOperationButton? = null
    private var vpnConnectedView: VPNConnectedView? = null
    private var homeBannerView: HomeBannerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        vpnOperationButton = view.findViewById(R.id.vpn_operation_button)
        vpnConnectedView = view.findViewById(R.id.vpn_connected_view)
        homeBannerView = view.findViewById(R.id.home_banner_view)

        vpnOperationButton?.setOnVPNStartViewListener(object : VPNOperationButton.OnVPNStartViewListener {
            override fun onStartClicked() {
                // A click starts a connection only from STOPPED; in any other status it does
                // nothing here.
                if (AppSession.instance.vpnState.status == VPNStatus.STOPPED) {
                    AppSession.instance.connect()
                }
            }
        })
        vpnConnectedView?.setOnVPNConnectedViewListener(object : VPNConnectedView.VPNConnectedViewListener {
            override fun onDisconnectClick() {
                AppSession.instance.stop()
            }
        })
        // The banner loads ads as soon as the view is built, before the fragment resumes.
        homeBannerView?.refreshAds()
        // A non-null saved state means the fragment is being recreated, so skipping handleIntent
        // keeps the reward toast from showing again for the same activity intent.
        if (savedInstanceState == null) {
            handleIntent(activity.intent)
        }
        return view
    }

    /**
     * Re-syncs both VPN widgets with the current state and reloads the banner ads; it is safe
     * before onCreateView because every field is reached through a safe call.
     */
    fun refresh() {
        vpnOperationButton?.refreshStatus()
        vpnConnectedView?.updateVpnStatus()
        homeBannerView?.refreshAds()
    }

    override fun onResume() {
        super.onResume()
        homeBannerView?.resume()
    }

    override fun onPause() {
        // The banner is paused before super.onPause, mirroring onResume, where it resumes after
        // super.onResume.
        homeBannerView?.pause()
        super.onPause()
    }

    /**
     * Each widget is torn down before super.onDestroyView runs.
     */
    override fun onDestroyView() {
        vpnOperationButton?.release()
        vpnConnectedView?.unregisterBus()
        homeBannerView?.destroy()
        super.onDestroyView()
    }

    /**
     * Shows the new user's reward tip that the splash passes on.
     */
    override fun handleIntent(intent: Intent?) {
        val tip = intent?.getStringExtra("new_user_reward_tip")
        // isNullOrEmpty treats a null intent, a missing extra and an empty string alike, so only a
        // non-empty tip is shown.
        if (!tip.isNullOrEmpty()) {
            Toast.makeText(activity, tip, Toast.LENGTH_LONG).show()
        }
    }
}
