/*
 * dpToPx converts dp to pixels with the context's display metrics; for example, 24dp at density
 * 2.0 gives 48px.
 */
package com.valtavo.app.core.util

import android.content.Context
import android.util.TypedValue

object ResTools {

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
}
