/*
 * A callback that receives each new connection state as a VpnState.
 */
package proxy.ipc.domain.session

import proxy.ipc.model.event.VpnState

interface VpnStatusListener {
    fun onStatusChanged(messageVpnStatus: VpnState)
}
