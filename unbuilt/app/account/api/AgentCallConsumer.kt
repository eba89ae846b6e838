/*
 * Receives the API agent from the provider and starts a Firebase HTTP metric for the call. It then
 * hands the request to the agent along with an ApiResultCallback, which finishes the emitter when
 * the result arrives. If the agent is null, or callAPI returns null, the emitter is ended right
 * away with UseCaseException(-10, null) followed by onComplete. The function name, emitter and
 * both flags are not used here beyond logging; they are passed through to ApiResultCallback.
 */
package app.account.api

import com.google.firebase.ktx.Firebase
import com.google.firebase.perf.ktx.performance
import com.valtavo.logic.core.application.LetsBaseApplication
import com.valtavo.logic.core.bean.exception.UseCaseException
import falconapi.ApiAgent
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer
import com.valtavo.app.base.R
import proxy.ipc.core.app.repository.CountryManager
import proxy.ipc.core.app.util.ApiLogger
import proxy.ipc.core.app.util.ErrorLogger
import java.util.Locale

class AgentCallConsumer(
    private val funcName: String,
    private val emitter: ObservableEmitter<Any?>,
    private val url: String,
    private val method: String,
    private val paramsJson: String,
    private val body: ByteArray?,
    private val showEnvDialog: Boolean,
    private val updateUserInfo: Boolean
) : Consumer<ApiAgent?> {

    override fun accept(agent: ApiAgent?) {
        if (agent == null) {
            ApiLogger.log(
                "ApiAgentTools",
                "ApiAgentTools call api:[Error][$funcName] api agent is null"
            )
            ErrorLogger.error("ApiAgentTools call api:[Error][$funcName] api agent is null")
            emitter.onError(UseCaseException(-10, null))
            emitter.onComplete()
            return
        }
        // The metric URL is the url argument substituted into the domain template string resource,
        // so the metric is keyed by that formatted address and not by the bare path.
        val formattedUrl = String.format(LetsBaseApplication.INSTANCE.getString(R.string.FIREBASE_PERFORMANCE_DOMAIN_TEMPLATE), url)
        // PathFormatter turns the method text into the HTTP method value that newHttpMetric
        // expects.
        val path = PathFormatter.Methods.toHttpMethod(method)
        val trace = Firebase.performance.newHttpMetric(formattedUrl, path)
        trace.start()
        // The country attribute is added only when getCountryCode returns non-null, and it is
        // upper-cased with the default locale.
        val country = CountryManager.getInstance().getCountryCode("-")
        if (country != null) {
            trace.putAttribute("UserCountry", country.uppercase(Locale.getDefault()))
        }
        val request = agent.callAPI(
            paramsJson,
            body,
            ApiResultCallback(trace, funcName, url, method, emitter, showEnvDialog, updateUserInfo)
        )
        // A null request is treated as a failed call: the emitter is ended here with the same -10
        // error as a missing agent.
        if (request == null) {
            ApiLogger.log(
                "ApiAgentTools",
                "ApiAgentTools call api:[failed][$funcName][$url][$method] req is null"
            )
            ErrorLogger.error("ApiAgentTools call api:[failed][$funcName][$url][$method] req is null")
            emitter.onError(UseCaseException(-10, null))
            emitter.onComplete()
        }
    }
}
