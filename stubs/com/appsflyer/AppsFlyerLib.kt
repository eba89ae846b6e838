// Stand-in for the attribution SDK: the real library isn't available here (a hosted attribution
// service). It reports nothing; start() answers the listener once with the attribution it holds,
// an organic first launch unless a test sets other data.
package com.appsflyer

import android.content.Context

class AppsFlyerLib private constructor() {
    var devKey: String? = null
        private set
    var customerUserId: String? = null
        private set

    private var listener: AppsFlyerConversionListener? = null
    private var waitForUserId = false
    private var started = false
    private var answered = false
    private var conversionData: Map<String, Any> = DEFAULT_DATA
    private val events = ArrayList<Pair<String, Map<String, Any?>?>>()

    val loggedEvents: List<Pair<String, Map<String, Any?>?>>
        @Synchronized get() = events.toList()

    @Synchronized
    fun waitForCustomerUserId(wait: Boolean) {
        waitForUserId = wait
    }

    @Synchronized
    fun init(devKey: String, listener: AppsFlyerConversionListener?, context: Context): AppsFlyerLib {
        this.devKey = devKey
        this.listener = listener
        return this
    }

    fun start(context: Context) {
        synchronized(this) { started = true }
        answerIfReady()
    }

    fun setCustomerUserId(id: String?) {
        synchronized(this) { customerUserId = id }
        answerIfReady()
    }

    @Synchronized
    fun logEvent(context: Context, eventName: String, eventValues: Map<String, Any?>?) {
        // Only records the event for tests; the real SDK sends it to its servers.
        events.add(eventName to eventValues?.let { LinkedHashMap(it) })
    }

    /** Test hook: the attribution later answers carry. */
    @Synchronized
    fun setConversionData(data: Map<String, Any>) {
        conversionData = LinkedHashMap(data)
    }

    /** Test hook: forgets everything and goes back to the organic default. */
    @Synchronized
    fun reset() {
        devKey = null
        customerUserId = null
        listener = null
        waitForUserId = false
        started = false
        answered = false
        conversionData = DEFAULT_DATA
        events.clear()
    }

    // The listener is called outside the lock, so it may call back into this object.
    private fun answerIfReady() {
        val target: AppsFlyerConversionListener
        val data: MutableMap<String, Any>
        synchronized(this) {
            val l = listener
            if (l == null || !started || answered || (waitForUserId && customerUserId == null)) return
            answered = true
            target = l
            data = LinkedHashMap(conversionData)
        }
        // Answers once, synchronously, with the held data; the real SDK fetches conversion data
        // from its servers.
        target.onConversionDataSuccess(data)
    }

    companion object {
        private val DEFAULT_DATA: Map<String, Any> = mapOf("af_status" to "Organic", "is_first_launch" to true)
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}
