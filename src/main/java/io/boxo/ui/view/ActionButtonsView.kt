/*
 * Inflates a layout holding three image buttons, passes their clicks to the caller's listeners,
 * and restyles them from an ActionButton parameter. The custom button starts hidden. hasCustomIcon
 * records whether an icon was ever set, so the no-argument showCustomButton() can bring the button
 * back after hideCustomButton() only when it has one. set() applies visibility, tint, the veil
 * background and the more icon in one pass.
 */
package io.boxo.ui.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import io.boxo.R
import io.boxo.js.params.ActionButton
import io.boxo.utils.extensions.bindView

/**
 * The miniapp's more, close and custom buttons. The custom button shows only once it has an icon.
 */
open class ActionButtonsView : FrameLayout {

    private val more: ImageButton by bindView(R.id.more_button)
    private val close: ImageButton by bindView(R.id.close_button)
    private val custom: ImageButton by bindView(R.id.custom_button)
    /**
     * Once an icon has been set this stays true; hideCustomButton() never clears it.
     */
    private var hasCustomIcon = false

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, R.layout.boxo_action_buttons)

    /** [layout] holds the three buttons. */
    protected constructor(context: Context, attrs: AttributeSet?, @LayoutRes layout: Int) : super(
        context,
        attrs
    ) {
        inflate(context, layout, this)
        // Hidden until showCustomButton(iconRes) supplies an icon, so an empty button never
        // appears after construction.
        custom.isVisible = false
    }

    fun setOnMoreClickListener(listener: (View) -> Unit) = more.setOnClickListener(listener)

    fun setOnCloseClickListener(listener: (View) -> Unit) = close.setOnClickListener(listener)

    fun setOnCustomButtonClickListener(listener: (View) -> Unit) = custom.setOnClickListener(listener)

    fun showCustomButton(@DrawableRes iconRes: Int) {
        custom.setImageResource(iconRes)
        hasCustomIcon = true
        showCustomButton()
    }

    fun showCustomButton() {
        // Without an icon this keeps the button hidden. For example, right after construction
        // hasCustomIcon is false and the call shows nothing.
        custom.isVisible = hasCustomIcon
    }

    fun hideCustomButton() {
        custom.isVisible = false
    }

    /** Light buttons are white on a dark veil, dark ones black on a light veil. */
    fun set(actionButton: ActionButton) {
        isVisible = actionButton.show
        val tint = ColorStateList.valueOf(if (actionButton.isLight) Color.WHITE else Color.BLACK)
        val background = ContextCompat.getDrawable(
            context,
            if (actionButton.isLight) R.drawable.boxo_action_buttons_bg_light else R.drawable.boxo_action_buttons_bg_dark
        )
        listOf(more, close, custom).forEach { it.imageTintList = tint }
        // The veil drawable goes on the first child view rather than on this frame.
        getChildAt(0).background = background
        // A null style leaves whatever more icon is already set.
        when (actionButton.style) {
            ActionButton.Style.style_1 -> more.setImageResource(R.drawable.boxo_ic_more_style1)
            ActionButton.Style.default -> more.setImageResource(R.drawable.boxo_ic_more)
            null -> Unit
        }
    }
}
