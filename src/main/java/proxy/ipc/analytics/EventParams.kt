package proxy.ipc.analytics

/**
 * The parameters of one analytics event.
 */
class EventParams : HashMap<String, Any?>()
