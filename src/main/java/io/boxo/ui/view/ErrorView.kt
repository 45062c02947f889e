/*
 * Inflates the error layout and keeps it invisible until an error method sets a message, binds the
 * retry action and shows the view through the show extension. The named errors each map to a
 * string resource and all end in textError(String, ...). Only the latest onRetry stays on the
 * button. Close handling and the logo's visibility are set separately by the host.
 */
package io.boxo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import io.boxo.R
import io.boxo.utils.extensions.show

/**
 * The full-screen error of a miniapp that could not be shown, with retry and close buttons.
 */
class ErrorView : FrameLayout {

    private val message: TextView
    private val retry: Button
    private val boxoLogo: ImageView

    init {
        inflate(context, R.layout.boxo_error_view, this)
        message = findViewById(R.id.error_message)
        retry = findViewById(R.id.retry_button)
        boxoLogo = findViewById(R.id.error_powered)
        // INVISIBLE rather than GONE, so the view keeps its place in the layout before an error is
        // shown.
        visibility = View.INVISIBLE
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun noInternetError(onRetry: () -> Unit) = textError(R.string.boxo_error_no_internet, onRetry)

    fun defaultError(onRetry: () -> Unit) = textError(R.string.boxo_error_default, onRetry)

    fun miniappNotAvailableError(onRetry: () -> Unit) = textError(R.string.boxo_error_not_available, onRetry)

    private fun textError(@StringRes text: Int, onRetry: () -> Unit) = textError(context.getString(text), onRetry)

    fun textError(text: String, onRetry: () -> Unit) {
        message.text = text
        retry.setOnClickListener { onRetry() }
        show()
    }

    fun setOnClose(onClose: () -> Unit) {
        // Looks the close button up by id on each call instead of keeping a field.
        findViewById<View>(R.id.close_button).setOnClickListener { onClose() }
    }

    fun setBoxoLogoVisible(visible: Boolean) {
        // INVISIBLE keeps the logo's space reserved when hidden.
        boxoLogo.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }
}
