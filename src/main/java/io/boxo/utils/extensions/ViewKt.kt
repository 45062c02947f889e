/*
 * Extension helpers for views: margin setters, faded and instant visibility changes, deferred view
 * lookups, dp-to-px conversion and a borderless ripple background. The margin setters cast the
 * layout params to MarginLayoutParams, so they throw when the parent's params carry no margins,
 * and they reassign the params so the view lays out again.
 */
package io.boxo.utils.extensions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import kotlin.LazyThreadSafetyMode

fun View.setMarginTop(marginTop: Int) {
    val marginLayoutParams = layoutParams as ViewGroup.MarginLayoutParams
    marginLayoutParams.setMargins(
        marginLayoutParams.leftMargin, marginTop,
        marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin
    )
    this.layoutParams = marginLayoutParams
}

fun View.setMarginBottom(marginBottom: Int) {
    val marginLayoutParams = this.layoutParams as ViewGroup.MarginLayoutParams
    marginLayoutParams.setMargins(
        marginLayoutParams.leftMargin, marginLayoutParams.topMargin,
        marginLayoutParams.rightMargin, marginBottom
    )
    this.layoutParams = marginLayoutParams
}

fun View.setMargin(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0) {
    val marginLayoutParams = layoutParams as ViewGroup.MarginLayoutParams
    marginLayoutParams.setMargins(left, top, right, bottom)
    this.layoutParams = marginLayoutParams
}

fun View.hide() {
    visibility = View.GONE
}

fun View.invisible() {
    // Sets INVISIBLE only after the 300 ms fade, so the view keeps its layout space meanwhile.
    animate().alpha(0f)
        .setDuration(300)
        .setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                runCatching {
                    visibility = View.INVISIBLE
                }
            }
        }).start()
}

fun View.show() {
    if (visibility != View.VISIBLE) {
        alpha = 0.0f
    }
    visibility = View.VISIBLE
    // Clearing the listener stops the end callback left by invisible() from hiding the view when
    // this fade-in replaces that animation.
    animate()
        .setListener(null)
        .alpha(1.0f)
        .setDuration(300)
        .start()
}

fun View.show(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * The lookup is deferred until first access; NONE skips locking, so read it from one thread.
 */
fun <VIEW : View> View.bindView(@IdRes idRes: Int) = lazy(LazyThreadSafetyMode.NONE) {
    this.findViewById<VIEW>(idRes)
}

fun <VIEW : View> Activity.bindView(@IdRes idRes: Int) = lazy(LazyThreadSafetyMode.NONE) {
    findViewById<VIEW>(idRes)
}

/**
 * Converts dp to px with the system density and truncates, so 10 at density 2.75 gives 27.
 */
val Int.toPx get() = (this * Resources.getSystem().displayMetrics.density).toInt()

fun View.addBackgroundCircleRipple() {
    val outValue = TypedValue()
    context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)
    this.setBackgroundResource(outValue.resourceId)
}
