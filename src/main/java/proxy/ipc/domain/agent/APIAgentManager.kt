/*
 * Keeps one shared ApiAgent and turns each of its callback results into an Observable. call builds
 * the request parameters and sends them with the JSON body. deliver reads the reply, emits the
 * data object or maps the failure to an exception, then completes and destroys the result.
 */
package proxy.ipc.domain.agent

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valtavo.app.base.api.model.ApiUpgradeResponse
import com.valtavo.app.base.util.LogRecorder
import com.valtavo.logic.core.application.LetsBaseApplication
import com.valtavo.logic.core.exception.APIUpgradeException
import com.valtavo.logic.core.exception.BaseException
import com.valtavo.logic.core.exception.UseCaseException
import falconapi.ApiAgent
import falconapi.ApiResult
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import lib.shared.app.base.util.ApiLogger

/**
 * Holds the API agent and turns its results into Observables. A call emits the response's
 * "data" object; a call before initAgent makes the agent first. Failures: no result -10; network -15 (retryable); upgrade an
 * APIUpgradeException; any other code a BaseException with the body's message.
 */
class APIAgentManager private constructor() {

    /**
     * Volatile, so that an agent made on one thread by initAgent or call is seen by the others.
     */
    @Volatile
    private var agent: ApiAgent? = null

    fun initAgent(): Observable<Boolean> {
        return Observable.fromCallable {
            // Each subscription makes a new agent, replacing any existing one.
            agent = ApiAgent()
            true
        }
    }

    fun call(path: String, method: String, body: JsonObject?): Observable<JsonObject> {
        return Observable.create { emitter ->
            val agent = agent ?: synchronized(this) { agent ?: ApiAgent().also { agent = it } }
            val params = JsonObject().apply {
                addProperty("method", method)
                // The uri is the application's app id, a slash and the path; the path login gives
                // the app id followed by /login.
                addProperty("uri", LetsBaseApplication.INSTANCE.appId + "/" + path)
                addProperty("type", "json")
            }
            ApiLogger.log("APIAgentManager", "call api:[Start][$path][$method]")
            agent.callAPI(params.toString(), body?.toString()?.toByteArray()) { deliver(path, emitter, it) }
        }
    }

    private fun deliver(path: String, emitter: ObservableEmitter<JsonObject>, result: ApiResult?) {
        if (result == null) {
            emitter.onError(UseCaseException(-10, null))
            return
        }
        LogRecorder.log("call api:[${if (result.isSuccessful) "success" else "failed"}][$path] ${result.error} ${result.code}")
        // An empty body yields no message and no code, so a successful reply with an empty body
        // ends in the -11 case below.
        val body = if (result.body.isEmpty()) null else JsonParser.parseString(result.body).asJsonObject
        val message = body?.get("message")?.asString
        val code = body?.get("code")?.asInt
        // The branches are tried in order. A successful reply with code 0 emits data, or an empty
        // object when data is absent. A successful reply with another code, such as
        // {"code":3,"message":"m"}, fails with BaseException(3, "m"). A failed reply is sorted by
        // its error string, ignoring case, and otherwise keeps the result's own code.
        when {
            result.isSuccessful && code == 0 -> emitter.onNext(body.getAsJsonObject("data") ?: JsonObject())
            result.isSuccessful -> emitter.onError(BaseException(code ?: -11, message))
            "network".equals(result.error, ignoreCase = true) -> emitter.onError(UseCaseException(-15, null, true))
            "upgrade".equals(result.error, ignoreCase = true) -> {
                // An upgrade reply without an upgrade object becomes the same -10 failure as a
                // missing result.
                val upgrade = Gson().fromJson(body, ApiUpgradeResponse::class.java)?.upgrade
                emitter.onError(if (upgrade != null) APIUpgradeException(upgrade) else UseCaseException(-10, null))
            }
            else -> emitter.onError(BaseException(result.code.toInt(), message))
        }
        emitter.onComplete()
        result.destroy()
    }

    companion object {
        private val INSTANCE = APIAgentManager()

        @JvmStatic
        fun getInstance(): APIAgentManager = INSTANCE
    }
}
