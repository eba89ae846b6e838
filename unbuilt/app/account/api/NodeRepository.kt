/*
 * Loads the node list by sending a GET request for appId plus "/nodes?version=" and the requested
 * version through the API agent, on the io scheduler. fetchNodes builds an inner Observable that
 * feeds AgentCallConsumer and ErrorConsumer. It passes that Observable through k, j and h with
 * RequestTagger, ErrorMapper and ResponseValidator, then subscribes to it. Responses go to
 * handleNodesResponse and errors go to handleNodesError. Each handler ends the outer NodeResponse
 * emitter, either with onNext then onComplete or with onError then onComplete.
 */
package app.account.api

import com.google.gson.GsonBuilder
import com.valtavo.logic.core.application.LetsBaseApplication
import com.valtavo.logic.core.bean.exception.APIResponseException
import com.valtavo.logic.core.bean.exception.UseCaseException
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers
import proxy.ipc.core.app.model.ApiResponse2
import proxy.ipc.core.app.repository.remote.ApiAgentManager
import proxy.ipc.core.app.repository.remote.AppConfig
import proxy.ipc.core.app.repository.remote.ErrorMapper
import proxy.ipc.core.app.repository.remote.RequestTagger
import proxy.ipc.core.app.repository.remote.ResponseValidator
import proxy.ipc.core.app.repository.usecase.NodeRequest
import proxy.ipc.core.app.repository.usecase.NodeResponse
import proxy.ipc.core.app.util.ApiLogger
import proxy.ipc.core.app.util.ErrorLogger

class NodeRepository {

    fun loadNodes(requestValue: NodeRequest): Observable<NodeResponse> {
        // The label "loadLine" is passed to the consumers and to each helper, and it appears in
        // every log line for this call.
        val func = "loadLine"
        return Observable.create<NodeResponse> { fetchNodes(requestValue, func, it) }
            .subscribeOn(Schedulers.io())
    }

    companion object {
        /**
         * Created on the first getInstance call and reused afterwards.
         */
        private var instance: NodeRepository? = null

        fun getInstance(): NodeRepository {
            // The outer check skips the lock once the instance exists, and the inner check stops
            // two threads that both saw null from each creating a repository.
            if (instance == null) {
                synchronized(NodeRepository::class.java) {
                    if (instance == null) {
                        setInstance(NodeRepository())
                    }
                }
            }
            return instance!!
        }

        private fun setInstance(repository: NodeRepository) {
            instance = repository
        }

        // Requests the node list through the API agent and forwards the mapped result to the source emitter
        private fun fetchNodes(
            requestValue: NodeRequest,
            func: String,
            source: ObservableEmitter<NodeResponse>
        ) {
            val builder = LetsBaseApplication.INSTANCE.appId
                .plus("/nodes?version=")
                .plus(requestValue.version)
            // The map is serialized to JSON and sent as the agent's parameters; uri and method are
            // read back from it, and both keys are always present.
            val map = mapOf("method" to "GET", "classify" to "general", "uri" to builder, "type" to "json")

            // The subscription to the inner chain is passed to source.setDisposable, so disposing
            // the loadNodes subscriber also disposes the inner request.
            Observable.create<Any?> {
                val uri = map["uri"]!!
                val method = map["method"]!!
                val gsonBuilder = GsonBuilder()
                gsonBuilder.disableHtmlEscaping()
                val json = gsonBuilder.create().toJson(map)
                // The body is null, so bytes is null and the logged length is 0.
                val body: String? = null
                val bytes = body?.toByteArray()
                val message = "ApiAgentTools call api:[Start][$func][$uri][$method] $json bodyLength=${bytes?.size ?: 0} requestBody=$body"
                ApiLogger.log("ApiAgentTools", message)
                ErrorLogger.error(message)
                // The provider delivers the agent; AgentCallConsumer then issues the call, and
                // ErrorConsumer ends this inner emitter if the provider itself fails.
                ApiAgentManager.getInstance().getProvider()
                    .subscribe(AgentCallConsumer(func, it, uri, method, json, bytes, showEnvDialog = false, updateUserInfo = true), ErrorConsumer(it))
            }.subscribeOn(Schedulers.io())
                .k(RequestTagger<Any?>(func))
                .j(ErrorMapper<Any?>(func))
                .h(ResponseValidator<Any?>(func))
                .subscribe(
                    { response -> handleNodesResponse(source, response) },
                    { throwable -> handleNodesError(source, throwable) }
                )
                .also { source.setDisposable(it) }
        }

        private fun handleNodesResponse(source: ObservableEmitter<NodeResponse>, response: Any?) {
            // The cast relies on the inner stream emitting the ApiResponse2 that ApiResultCallback
            // parsed.
            val apiResponse = response as ApiResponse2
            // There are three outcomes: HTTP 200 with code 0, HTTP 200 with any other code
            // including null, and any other HTTP code.
            if (apiResponse.httpCode == 200 && apiResponse.code == 0) {
                // A code-0 response that has no nodes is still an error and is reported as
                // UseCaseException with code 0.
                if (apiResponse.nodes.isNullOrEmpty()) {
                    source.onError(UseCaseException(apiResponse.code!!, null))
                    source.onComplete()
                } else {
                    // The response data is saved to AppConfig before the NodeResponse is emitted.
                    AppConfig.getInstance().save(apiResponse.data, true)
                    source.onNext(NodeResponse(apiResponse))
                    source.onComplete()
                }
            } else if (apiResponse.httpCode == 200 && apiResponse.code != 0) {
                // Example: code 5 gives APIResponseException(null, 5, 5, message), and a null code
                // uses -11 as the error code.
                source.onError(APIResponseException(null, apiResponse.code, apiResponse.code ?: -11, apiResponse.message))
                source.onComplete()
            } else {
                // The HTTP code is used as both the HTTP code and the error code, and the result
                // error tag becomes the message.
                source.onError(APIResponseException(apiResponse.httpCode, null, apiResponse.httpCode!!, apiResponse.resultError))
                source.onComplete()
            }
        }

        private fun handleNodesError(source: ObservableEmitter<NodeResponse>, throwable: Throwable) {
            // Errors from the inner chain reach the outer emitter unchanged.
            source.onError(throwable)
            source.onComplete()
        }
    }
}
