package io.boxo.ui.view

import android.content.Context
import android.util.AttributeSet
import io.boxo.R

/**
 * The action buttons as a floating pill over the page instead of fixed in the top bar.
 */
class FloatingActionButtonsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ActionButtonsView(context, attrs, R.layout.boxo_floating_action_buttons)
