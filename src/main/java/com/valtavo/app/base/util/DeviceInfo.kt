/*
 * Reads the device brand from Build and the country from the default Locale; the country can be an
 * empty string.
 */
package com.valtavo.app.base.util

import android.os.Build
import java.util.Locale

object DeviceInfo {

    @JvmStatic
    fun getBrand(): String = Build.BRAND

    @JvmStatic
    fun getLocale(): Locale = Locale.getDefault()

    @JvmStatic
    fun getCountry(): String = getLocale().country
}
