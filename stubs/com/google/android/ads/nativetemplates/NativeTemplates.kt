// Stand-in for the Google Mobile Ads native templates library, used because the real library is not available here.
// TemplateView is a plain empty view that only keeps its ad and background.
package com.google.android.ads.nativetemplates

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.nativead.NativeAd

class NativeTemplateStyle private constructor(val mainBackgroundColor: ColorDrawable?) {
    class Builder {
        private var mainBackgroundColor: ColorDrawable? = null

        fun withMainBackgroundColor(d: ColorDrawable): Builder = apply { mainBackgroundColor = d }

        fun build(): NativeTemplateStyle = NativeTemplateStyle(mainBackgroundColor)
    }
}

class TemplateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private var nativeAd: NativeAd? = null

    fun setStyles(styles: NativeTemplateStyle) {
        styles.mainBackgroundColor?.let { background = it }
    }

    fun setNativeAd(ad: NativeAd) {
        nativeAd = ad
        // Only stores the ad and records an impression; the real template fills its views from the
        // ad.
        ad.recordImpression()
    }

    fun getNativeAd(): NativeAd? = nativeAd
}
