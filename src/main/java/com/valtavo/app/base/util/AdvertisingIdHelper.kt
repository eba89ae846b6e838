/*
 * Wraps the Google advertising id lookup in an RxJava Observable.
 */
package com.valtavo.app.base.util

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.valtavo.logic.core.application.LetsBaseApplication
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

object AdvertisingIdHelper {

    /**
     * Reads the Google advertising id on the io scheduler; the client may block.
     */
    @JvmStatic
    fun getGoogleAdIdAsync(): Observable<String> {
        // A null id becomes an empty string because RxJava emissions cannot be null; an exception
        // thrown by the client reaches subscribers as onError.
        return Observable
            .fromCallable { AdvertisingIdClient.getAdvertisingIdInfo(LetsBaseApplication.INSTANCE).id ?: "" }
            .subscribeOn(Schedulers.io())
    }
}
