package io.boxo.ui.view

import android.content.Context
import android.util.AttributeSet
import io.boxo.R

/**
 * The action buttons as a floating pill over the page instead of fixed in the top bar.
 */
class FloatingActionButtonsView : ActionButtonsView {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(
        context,
        attrs,
        R.layout.boxo_floating_action_buttons
    )
}
