package io.boxo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import io.boxo.utils.extensions.toPx
import kotlin.math.min

/**
 * Pull-to-refresh over the page: a touch layer drawn above the two views laid out just before it,
 * the header (R.id.pull_layout_container) and then the content, which both take this layer's
 * visibility. Touches go on to the content until a pull starts. Pulling the content down from its
 * top moves it, uncovering the header behind it, and reports the pulled share of [threshold] to
 * the pull listener; letting go past the threshold holds the content at the threshold and triggers
 * type 1 (refreshing) until [stop]; short of it the content springs back. Pulling only starts
 * while the layout is enabled.
 */
class PullToRefreshLayout : View {

    private val threshold = 72.toPx
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var startY = 0f
    private var pulling = false
    private var refreshing = false
    private var onPull: ((View, Float?, Int) -> Unit)? = null
    private var onTrigger: ((Int) -> Unit)? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private val covered: List<View>
        get() = (parent as? ViewGroup)?.let { parent ->
            val index = parent.indexOfChild(this)
            listOfNotNull(parent.getChildAt(index - 2), parent.getChildAt(index - 1))
        }.orEmpty()

    private val content: View? get() = covered.lastOrNull()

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

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        covered.forEach { it.visibility = visibility }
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

    /** The content takes the touch until a pull starts, and then gets a cancel. */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val page = content ?: return false
        if (pulling) return pull(event)
        val forwarded = MotionEvent.obtain(event)
        if (canPull() && startsPull(event)) forwarded.action = MotionEvent.ACTION_CANCEL
        forwarded.offsetLocation((left - page.left).toFloat(), top - page.top - page.translationY)
        page.dispatchTouchEvent(forwarded)
        forwarded.recycle()
        return true
    }

    private fun pull(event: MotionEvent): Boolean {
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
