/*
 * Passes a failure from the agent provider subscription straight to the emitter as its error, then
 * completes the emitter.
 */
package app.account.api

import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer

class ErrorConsumer(private val emitter: ObservableEmitter<Any?>) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        emitter.onError(throwable)
        emitter.onComplete()
    }
}
