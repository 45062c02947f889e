package io.boxo.ui.gallery.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * A gallery page's image, scaled to fit the page.
 */
class PhotoView : AppCompatImageView {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        scaleType = ScaleType.FIT_CENTER
    }
}
