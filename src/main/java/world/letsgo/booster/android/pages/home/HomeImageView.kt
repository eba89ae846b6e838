/*
 * Spins an image continuously at a caller-set period and never consumes touches. startRotation
 * records the current angle through an update listener, so a later start begins at the same visual
 * angle where the last one stopped. cancelAnimation stops the animator and detaches its listeners.
 */
package world.letsgo.booster.android.pages.home

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.LinearInterpolator

import android.widget.ImageView

import kotlin.math.abs

/**
 * 首页上可循环旋转的图片，不响应触摸事件
 */
class HomeImageView : ImageView {
    private var rotation: Float = 0f
    private var animator: ObjectAnimator? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    fun cancelAnimation() {
        animator?.cancel()
        animator?.removeAllListeners()
        clearAnimation()
    }

    fun startRotation(duration: Long) {
        // Each run spans rotation-360 to rotation. For example, if the view stopped at -500,
        // abs/360 is about 1.39, so rotation becomes -140 and the next run spans -500 to -140.
        if (abs(rotation) / 360 > 1) rotation += 360
        val animator = ObjectAnimator.ofFloat(this, "Rotation", rotation - 360, rotation)
        animator.duration = duration
        animator.repeatMode = ValueAnimator.RESTART
        animator.repeatCount = ValueAnimator.INFINITE
        animator.interpolator = LinearInterpolator()
        animator.addUpdateListener { valueAnimator ->
            rotation = valueAnimator.animatedValue as Float
        }
        animator.start()
        this.animator = animator
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // Returning false leaves every touch unconsumed, so it passes on to the parent or to the
        // views beneath.
        return false
    }
}
