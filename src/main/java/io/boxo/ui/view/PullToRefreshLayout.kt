package io.boxo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import io.boxo.utils.extensions.toPx
import kotlin.math.min

/**
 * Pull-to-refresh around the page: its first child is the header (R.id.pull_layout_container),
 * its last the content. Pulling the content down from its top moves it and reports the pulled
 * share of [threshold] to the pull listener; letting go past the threshold holds the content at
 * the threshold and triggers type 1 (refreshing) until [stop]; short of it the content springs
 * back. Pulling only starts while the layout is enabled.
 */
class PullToRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val threshold = 72.toPx
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var startY = 0f
    private var pulling = false
    private var refreshing = false
    private var onPull: ((View, Float?, Int) -> Unit)? = null
    private var onTrigger: ((Int) -> Unit)? = null

    private val content: View? get() = if (childCount > 0) getChildAt(childCount - 1) else null

    /** (layout, pulled share of the threshold from 0 to 1, pulled distance in px) */
    fun setOnPullListener(listener: (View, Float?, Int) -> Unit) {
        onPull = listener
    }

    fun setOnTriggerListener(listener: (Int) -> Unit) {
        onTrigger = listener
    }

    /** Ends a refresh, or a pull in progress, and puts the content back. */
    fun stop() {
        refreshing = false
        pulling = false
        content?.translationY = 0f
    }

    private fun canPull() = isEnabled && !refreshing && content?.canScrollVertically(-1) != true

    /** Starts a pull once the finger has gone down past the touch slop. */
    private fun startsPull(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> startY = event.y
            MotionEvent.ACTION_MOVE -> if (event.y - startY > touchSlop) pulling = true
        }
        return pulling
    }

    override fun onInterceptTouchEvent(event: MotionEvent) = canPull() && startsPull(event)

    /** Reached when the pull was intercepted, or when no child took the touch. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!pulling) return canPull() && (startsPull(event) || event.actionMasked == MotionEvent.ACTION_DOWN)
        val distance = (event.y - startY).coerceAtLeast(0f)
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                content?.translationY = min(distance, threshold * 1.5f)
                onPull?.invoke(this, min(distance / threshold, 1f), distance.toInt())
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                pulling = false
                if (distance >= threshold && event.actionMasked == MotionEvent.ACTION_UP) {
                    refreshing = true
                    content?.translationY = threshold.toFloat()
                    onTrigger?.invoke(1)
                } else {
                    content?.translationY = 0f
                }
            }
        }
        return true
    }
}
