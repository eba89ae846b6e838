/*
 * Stand-in for the app's API agent library (falconapi) and the back end behind it, which are not
 * available here. It runs in process with no network: each call is answered by its request's uri.
 */
package falconapi

import org.json.JSONObject
import java.util.Random
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

fun interface AsyncCallback {
    fun callback(result: ApiResult?)
}

class ApiResult(
    val code: Long,
    val body: String,
    val error: String,
    val isSuccessful: Boolean,
    val monitorInfo: String,
) {
    var isDestroyed = false
        private set

    fun destroy() {
        isDestroyed = true
    }
}

/**
 * callAPI takes the request's parameters as JSON ({"method", "uri", "type"}) and its body, and
 * answers the callback before it returns. Uris end in login, user/info, config or user/ids.
 */
class ApiAgent {

    private class User(val gid: Long, val rid: Long, val token: String, val expireAt: Long)

    fun callAPI(paramsJson: String, body: ByteArray?, callback: AsyncCallback): String {
        val requestId = "req-" + requestCounter.incrementAndGet()
        callback.callback(answer(JSONObject(paramsJson), body?.let { JSONObject(String(it)) } ?: JSONObject()))
        return requestId
    }

    private fun answer(params: JSONObject, body: JSONObject): ApiResult {
        if (offline) return ApiResult(0, "", "network", false, "")
        val path = params.optString("uri").substringAfter('/')
        val upgradeInfo = upgrade
        return when (path) {
            "login" -> if (upgradeInfo != null) {
                val payload = JSONObject().put("message", upgradeInfo.first).put("url", upgradeInfo.second)
                ApiResult(200, JSONObject().put("code", 35).put("message", upgradeInfo.first).put("upgrade", payload).toString(), "upgrade", false, "")
            } else {
                val user = User(1_000_000L + random.nextInt(1_000_000_000), 1L + random.nextInt(1_000_000), UUID.randomUUID().toString(), System.currentTimeMillis())
                users[user.gid] = user
                val data = JSONObject().put("gid", user.gid).put("rid", user.rid).put("token", user.token)
                    .put("country", body.optString("country").lowercase())
                ok(data)
            }
            "user/info" -> users[body.optLong("gid")]?.let { ok(JSONObject().put("gid", it.gid).put("expireAt", it.expireAt)) }
                ?: ApiResult(200, JSONObject().put("code", 404).put("message", "user not found").toString(), "params", false, "")
            "config" -> ok(JSONObject(config))
            "user/ids" -> {
                reportedIds.add(body.optString("gid") + ":" + body.optString("rid"))
                ok(JSONObject())
            }
            else -> ApiResult(404, JSONObject().put("code", 404).put("message", "not found").toString(), "params", false, "")
        }
    }

    private fun ok(data: JSONObject) =
        ApiResult(200, JSONObject().put("code", 0).put("data", data).toString(), "", true, "")

    companion object {
        private val random = Random()
        private val requestCounter = AtomicLong()
        private val users = java.util.concurrent.ConcurrentHashMap<Long, User>()

        @Volatile
        private var offline = false

        @Volatile
        private var upgrade: Pair<String, String>? = null

        @Volatile
        private var config = "{}"

        /** The gid:rid pairs reported through user/ids, in order. */
        @JvmStatic
        val reportedIds: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

        /** A test's call: every call then ends with error "network". */
        @JvmStatic
        fun setOffline(value: Boolean) {
            offline = value
        }

        /** A test's call: login then answers "upgrade" with this payload; null clears it. */
        @JvmStatic
        fun setUpgrade(message: String?, url: String?) {
            upgrade = if (message == null) null else Pair(message, url ?: "")
        }

        /** The config that the config uri gives, as JSON. */
        @JvmStatic
        fun setConfig(json: String) {
            config = json
        }

        @JvmStatic
        fun reset() {
            offline = false
            upgrade = null
            config = "{}"
            users.clear()
            reportedIds.clear()
        }
    }
}
