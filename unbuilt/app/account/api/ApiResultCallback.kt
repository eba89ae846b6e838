/*
 * Turns the agent's asynchronous ApiResult into a single terminal signal on the Rx emitter and
 * fills in the HTTP metric along the way. The body is parsed into ApiResponse2, tagged with the
 * HTTP code, the error tag and the raw body, and then dispatched. Monitor info from the result
 * updates the metric and can post a MonitorEvent. A successful result emits the parsed response,
 * and a failed one is mapped by its error tag to an APIResponseException, RidNotMatchException or
 * APIUpgradeException. On every path, onComplete follows the onNext or onError call.
 */
package app.account.api

import android.text.TextUtils
import com.google.common.base.Strings
import com.google.firebase.perf.metrics.HttpMetric
import com.google.gson.GsonBuilder
import com.valtavo.logic.core.application.LetsBaseApplication
import com.valtavo.logic.core.bean.exception.APIResponseException
import com.valtavo.logic.core.bean.exception.APIUpgradeException
import com.valtavo.logic.core.bean.exception.RidNotMatchException
import com.valtavo.logic.core.bean.exception.UseCaseException
import falconapi.ApiResult
import falconapi.AsyncCallback
import io.reactivex.rxjava3.core.ObservableEmitter
import org.greenrobot.eventbus.EventBus
import com.valtavo.app.base.R
import proxy.ipc.core.app.model.ApiResponse2
import proxy.ipc.core.app.model.BaseApiResponse
import proxy.ipc.core.app.model.MonitorInfo
import proxy.ipc.core.app.model.SuccessResponse
import proxy.ipc.core.app.model.UserProfile
import proxy.ipc.core.app.model.event.ApiResponseDispatcher
import proxy.ipc.core.app.model.event.MonitorEvent
import proxy.ipc.core.app.repository.remote.UserInfoStore
import proxy.ipc.core.app.repository.session.AppSession
import proxy.ipc.core.app.tracking.ConnectionTracker
import proxy.ipc.core.app.util.ApiLogger
import proxy.ipc.core.app.util.ErrorLogger

/**
 * Holds the metric, the call labels and the emitter handed over by AgentCallConsumer;
 * showEnvDialog only changes the "network" branch and updateUserInfo only the "changed" branch.
 */
class ApiResultCallback(
    private val trace: HttpMetric,
    private val func: String,
    private val uri: String,
    private val method: String,
    private val emitter: ObservableEmitter<Any?>,
    private val showEnvDialog: Boolean,
    private val updateUserInfo: Boolean
) : AsyncCallback {

    override fun callback(result: ApiResult?) {
        // The connection type is recorded before the result is checked, so it is attached even
        // when the result is null.
        trace.putAttribute("Connection", AppSession.getInstance().getConnection().getType().getName())
        if (result != null) {
            val monitorInfo = result.monitorInfo
            val httpCode = result.code.toInt()
            val data = result.body
            val resultError = result.error
            // A null or empty body is replaced with "{}", so a missing body still parses to an
            // empty ApiResponse2; only a Gson exception leaves apiResponse null.
            val bodyOrEmpty = if (Strings.isNullOrEmpty(data)) "{}" else data
            val apiResponse: BaseApiResponse? = if (!Strings.isNullOrEmpty(bodyOrEmpty) && bodyOrEmpty != null) {
                try {
                    val gsonBuilder = GsonBuilder()
                    gsonBuilder.disableHtmlEscaping()
                    gsonBuilder.create().fromJson(bodyOrEmpty, ApiResponse2::class.java)
                } catch (e: Exception) {
                    ErrorLogger.error("APIResponse parse error: data=$data", e)
                    null
                }
            } else null

            // The HTTP code, the error tag and the unparsed body are copied onto the response;
            // NodeRepository's handler later reads httpCode and resultError from it.
            apiResponse?.run {
                setHttpCode(httpCode)
                setResultError(resultError)
                setResultBody(data)
            }

            // When MonitorInfo.parse returns null, the metric gets no result attribute and no
            // payload sizes.
            MonitorInfo.parse(monitorInfo)?.let { info ->
                if (Strings.isNullOrEmpty(info.result)) {
                    // A MonitorEvent is posted only when the parsed info has no result, and it
                    // carries the raw monitor string rather than the parsed object.
                    EventBus.getDefault().post(MonitorEvent(monitorInfo))
                }
                info.refresh()
                // An empty result is stored as "<not set>", so the attribute is always present
                // whenever the monitor info parses.
                trace.putAttribute("Result", if (!Strings.isNullOrEmpty(info.result)) info.result else "<not set>")
                trace.setRequestPayloadSize(info.traffic.sent)
                trace.setResponsePayloadSize(info.traffic.received)
            }

            trace.setResponseContentType("application/json")
            // The metric code is 200 or 500, chosen from isSuccessful alone; the real HTTP code is
            // not put on the metric.
            trace.setHttpResponseCode(if (result.isSuccessful) 200 else 500)
            ConnectionTracker.record(trace)
            // Every parsed response is dispatched before the success and failure branches, so
            // listeners also see failed responses.
            apiResponse?.let { ApiResponseDispatcher.dispatch(it) }

            if (result.isSuccessful) {
                // The body is logged only when the parsed response is not a SuccessResponse.
                if (apiResponse !is SuccessResponse) {
                    ApiLogger.log("ApiAgentTools", "ApiAgentTools call api:[success][$func][$uri][$method] $resultError $httpCode body:$data")
                    ErrorLogger.error("ApiAgentTools call api:[success][$func][$uri][$method] $resultError $httpCode body:$data")
                } else {
                    ApiLogger.log("ApiAgentTools", "ApiAgentTools call api:[success][$func][$uri][$method] $resultError $httpCode")
                    ErrorLogger.error("ApiAgentTools call api:[success][$func][$uri][$method] $resultError $httpCode")
                }
                // apiResponse is null when parsing failed: that is the -10 failure, no usable body.
                if (apiResponse != null) {
                    emitter.onNext(apiResponse)
                } else {
                    emitter.onError(APIResponseException(httpCode, null, -10, null))
                }
                emitter.onComplete()
            } else {
                ApiLogger.log("ApiAgentTools", "ApiAgentTools call api:[failed][$func][$uri][$method] $resultError $httpCode body:$data")
                ErrorLogger.error("ApiAgentTools call api:[failed][$func][$uri][$method] $resultError $httpCode body:$data")
                // The default message is toast_error_api formatted with the HTTP code; "private"
                // and "server" replace it with a non-empty response message, and the else branch
                // uses it as it is.
                var errorMsg = String.format(LetsBaseApplication.INSTANCE.getString(R.string.toast_error_api), httpCode)

                // Tags are compared case-insensitively, so "Server" takes the "server" branch; a
                // null tag matches none of the branches and falls to else.
                when {
                    "private".equals(resultError, ignoreCase = true) -> {
                        apiResponse?.message?.takeIf { !TextUtils.isEmpty(it) }?.let { errorMsg = it }
                        emitter.onError(APIResponseException(httpCode, apiResponse?.code, -14, errorMsg))
                        emitter.onComplete()
                    }

                    "server".equals(resultError, ignoreCase = true) -> {
                        apiResponse?.message?.takeIf { !TextUtils.isEmpty(it) }?.let { errorMsg = it }
                        emitter.onError(APIResponseException(httpCode, apiResponse?.code, -13, errorMsg))
                        emitter.onComplete()
                    }

                    "network".equals(resultError, ignoreCase = true) -> {
                        // With showEnvDialog the error gets -15, the environment-check text and
                        // the extra true argument; without it the error gets -12 and the
                        // network-error text.
                        if (showEnvDialog) {
                            errorMsg = LetsBaseApplication.INSTANCE.getString(R.string.dialog_desc_check_env)
                            emitter.onError(APIResponseException(httpCode, apiResponse?.code, -15, errorMsg, true))
                            emitter.onComplete()
                        } else {
                            errorMsg = LetsBaseApplication.INSTANCE.getString(R.string.toast_net_error)
                            emitter.onError(APIResponseException(httpCode, apiResponse?.code, -12, errorMsg))
                            emitter.onComplete()
                        }
                    }

                    "changed".equals(resultError, ignoreCase = true) -> {
                        // Without a parsed response there is no userId or token to save, so this
                        // branch falls back to the -10 error.
                        if (apiResponse != null) {
                            // The saved profile is built from only the response's userId and
                            // token, and it is stored before the error is emitted.
                            if (updateUserInfo) {
                                UserInfoStore.getInstance().saveUserProfile(UserProfile().apply {
                                    setUserId(apiResponse.userId)
                                    setToken(apiResponse.token)
                                })
                            }
                            // Example: a response code of 7 gives RidNotMatchException(httpCode,
                            // 7, 7), while a null code gives (httpCode, null, -11).
                            emitter.onError(RidNotMatchException(httpCode, apiResponse.code, apiResponse.code ?: -11))
                            emitter.onComplete()
                        } else {
                            emitter.onError(APIResponseException(httpCode, null, -10, null))
                            emitter.onComplete()
                        }
                    }

                    "params".equals(resultError, ignoreCase = true) -> {
                        if (apiResponse != null) {
                            emitter.onError(APIResponseException(httpCode, apiResponse.code, apiResponse.code ?: -11, apiResponse.message))
                            emitter.onComplete()
                        } else {
                            emitter.onError(APIResponseException(httpCode, null, -10, null))
                            emitter.onComplete()
                        }
                    }

                    "upgrade".equals(resultError, ignoreCase = true) -> {
                        // The upgrade error needs a non-null upgrade field; if the response or
                        // that field is missing, the run block emits -10 instead.
                        apiResponse?.upgrade?.let {
                            emitter.onError(APIUpgradeException(httpCode, apiResponse.code, it))
                            emitter.onComplete()
                        } ?: run {
                            emitter.onError(APIResponseException(httpCode, apiResponse?.code, -10, null))
                            emitter.onComplete()
                        }
                    }

                    "unknown".equals(resultError, ignoreCase = true) -> {
                        errorMsg = LetsBaseApplication.INSTANCE.getString(R.string.have_unkonw_error)
                        emitter.onError(APIResponseException(httpCode, apiResponse?.code, -15, errorMsg))
                        emitter.onComplete()
                    }

                    else -> {
                        // An unrecognised tag uses the HTTP code as the error code; for example,
                        // code 503 gives APIResponseException(503, response code, 503, default
                        // message).
                        emitter.onError(APIResponseException(httpCode, apiResponse?.code, httpCode, errorMsg))
                        emitter.onComplete()
                    }
                }
            }
            // The result is destroyed only after the emitter has been finished by whichever branch
            // ran.
            result.destroy()
        } else {
            // A null result is recorded as 500 and the metric is stopped here; no parsing,
            // dispatch or connection tracking takes place.
            trace.setHttpResponseCode(500)
            trace.stop()
            emitter.onError(UseCaseException(-10, null))
            emitter.onComplete()
        }
    }
}
