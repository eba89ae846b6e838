/*
 * Defines the EventBus events about the connection and ad positions. Every event carries its type,
 * so a subscriber can sort events by type.
 */
package proxy.ipc.model.event

import com.valtavo.logic.core.ads.bean.AdsShowTypes
import com.valtavo.logic.core.proxy.VPNStatus

enum class VpnEventType {
    ON_VPN_STATUS_CHANGED,
    ON_VPN_TIME_LEFT_CHANGED,
    ON_VPN_CONNECT_DURATION_CONFIG_CHANGED,
    ON_AD_POSITION_DATA_CHANGED,
}

/**
 * An EventBus event about the connection or the ads; subclasses carry the data of their type.
 */
open class VpnEvent(val type: VpnEventType)

/**
 * A connection state: the status it left, the status it is in, and the progress (0-100) of
 * connecting or stopping.
 */
class VpnState(val previousStatus: VPNStatus, val status: VPNStatus, val progress: Int) :
    VpnEvent(VpnEventType.ON_VPN_STATUS_CHANGED)

/**
 * Seconds left on the connection; AppSession posts it each second while connected and whenever
 * time is added.
 */
class VpnTimeLeftEvent(val timeLeft: Long) : VpnEvent(VpnEventType.ON_VPN_TIME_LEFT_CHANGED)

/**
 * Names an ad position whose settings changed.
 */
class AdPositionChangedEvent(val adPosition: AdsShowTypes) : VpnEvent(VpnEventType.ON_AD_POSITION_DATA_CHANGED)
