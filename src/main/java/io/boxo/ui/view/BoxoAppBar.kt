/*
 * Draws a top app bar with title and back button from NavigationBar updates, colors the status bar
 * through callbacks, and moves the content view's top constraint in the parent ConstraintLayout.
 * set merges each partial update into _navigationBar, copies its non-null fields into private
 * state and calls apply, which does nothing until ready has been called. init records the content
 * view, listens to its scrolling so a transparent bar can fade its background in, and seeds a
 * default NavigationBar when none was set. Saved state holds the merged NavigationBar and is
 * replayed through set on restore.
 */
package io.boxo.ui.view

import android.content.Context
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.graphics.ColorUtils
import io.boxo.R
import io.boxo.js.params.NavigationBar
import io.boxo.utils.extensions.bindView
import io.boxo.utils.extensions.show

class BoxoAppBar : FrameLayout {

    private val toolbar: View by bindView(R.id.toolbar)
    private val backBtn: ImageButton by bindView(R.id.back_button)
    private val titleTV: TextView by bindView(R.id.title)

    private var contentView: View? = null
    private var _lastScrollY = 0
    private var isFullscreen: Boolean = false
    private var _changeBackgroundOnScroll: Boolean = false
    private var _frontColorWhenTransparent: Int = Color.BLACK
    private var _backgroundColor: Int = Color.WHITE
    private var _isBackgroundTransparent: Boolean = false
    private var _frontColor: Int = Color.BLACK
    private var _toolbarShown: Boolean = false
    private var _backButton: Boolean = false
    private var _ready: Boolean = false
    private var _navigationBar: NavigationBar? = null

    var statusBarColor: (Int) -> Unit = {}
    var statusBarThemeFromColor: ((Int) -> Unit)? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        inflate(context, R.layout.boxo_appbar, this)
    }

    /**
     * With an opaque bar, content sits below the toolbar when it is shown and at the parent's top
     * when it is hidden. With a transparent bar, content always starts at the parent's top under
     * the toolbar. When the toolbar is shown, the background is cleared, front colors switch to
     * the transparent variant, and the scroll colors are applied at once so the current offset is
     * reflected before the next scroll event.
     */
    private fun apply() {
        if (!_ready) return
        toolbar.show(_toolbarShown)
        backBtn.show(_backButton)
        if (!_isBackgroundTransparent) {
            setBackgroundColor(_backgroundColor)
            changeStatusTheme(_backgroundColor)
            setToolbarColor(_frontColor)
            if (_toolbarShown) contentBelowNavbar(_backgroundColor)
            else contentUnderNavbar()
        } else {
            changeStatusTheme(_backgroundColor)
            if (!_toolbarShown) contentUnderNavbar()
            else {
                setBackgroundColor(Color.TRANSPARENT)
                contentUnderNavbar()
                setToolbarColor(_frontColorWhenTransparent)
                if (_changeBackgroundOnScroll) changeColorsOnScroll()
            }
        }
    }

    /**
     * Fullscreen makes the status bar transparent; otherwise it takes the bar's background color.
     * The constraint changes only when a content view was given and the parent is a
     * ConstraintLayout.
     */
    private fun contentUnderNavbar() {
        if (isFullscreen) statusBarColor.invoke(Color.TRANSPARENT)
        else statusBarColor.invoke(_backgroundColor)
        contentView?.let {
            (parent as? ConstraintLayout)?.let { layout ->
                val set = ConstraintSet()
                set.clone(layout)
                set.connect(contentView?.id!!, ConstraintSet.TOP, layout.id, ConstraintSet.TOP)
                set.applyTo(layout)
            }
        }
    }

    /**
     * Pins the content's top to the bottom of the view with id app_bar, which this bar's layout is
     * expected to carry.
     */
    private fun contentBelowNavbar(color: Int) {
        statusBarColor.invoke(color)
        contentView?.let {
            (parent as? ConstraintLayout)?.let { layout ->
                val set = ConstraintSet()
                set.clone(layout)
                set.connect(contentView?.id!!, ConstraintSet.TOP, R.id.app_bar, ConstraintSet.BOTTOM)
                set.applyTo(layout)
            }
        }
    }

    private fun setToolbarColor(color: Int) {
        titleTV.setTextColor(color)
        backBtn.setColorFilter(color)
    }

    private fun changeStatusTheme(color: Int) {
        statusBarThemeFromColor?.invoke(color)
    }

    private fun onContentScroll() {
        if (_changeBackgroundOnScroll && _toolbarShown)
            changeColorsOnScroll()
    }

    // Background alpha follows the scroll offset until it becomes fully opaque
    private fun changeColorsOnScroll() {
        // Worked example: at dY 64 the mask is 0x40FFFFFF, so a white background becomes
        // 0x40FFFFFF, about a quarter opaque; from dY 256 on, the mask step is skipped and alpha
        // stays 255.
        val dY = _lastScrollY
        var color = ColorUtils.setAlphaComponent(_backgroundColor, 255)
        if (dY < 256) color = color and ((dY shl 24) or 0xffffff)
        // Past 128 pixels the bar counts as mostly opaque. At dY 200 the toolbar uses _frontColor
        // and the status theme is taken from _frontColorWhenTransparent; at dY 100 the two are
        // swapped.
        if (dY > 128) {
            setToolbarColor(_frontColor)
            changeStatusTheme(_frontColorWhenTransparent)
        } else {
            setToolbarColor(_frontColorWhenTransparent)
            changeStatusTheme(_frontColor)
        }
        setBackgroundColor(color)
        // The status bar gets the same partly transparent color, so it fades in together with the
        // bar.
        statusBarColor.invoke(color)
    }

    /**
     * Each call adds another scroll listener; _lastScrollY is the content view's own scrollY, not
     * the scroll of its children. When a NavigationBar was already set, for example from restored
     * state, it is reapplied, so the status bar background only fills in a missing default.
     */
    fun init(view: View, isFullscreen: Boolean, statusBarBackground: String) {
        contentView = view
        this.isFullscreen = isFullscreen
        contentView!!.viewTreeObserver?.addOnScrollChangedListener {
            _lastScrollY = contentView!!.scrollY
            onContentScroll()
        }
        (_navigationBar ?: NavigationBar(background = statusBarBackground)).also(::set)
    }

    /**
     * Until this runs, set only records values and the title; the first real layout pass happens
     * here.
     */
    fun ready() {
        _ready = true
        apply()
    }


    fun setNavigationOnClickListener(listener: (View) -> Unit) {
        backBtn.setOnClickListener { listener.invoke(it) }
    }

    fun set(navigationBar: NavigationBar) {
        _navigationBar = _navigationBar?.merge(navigationBar) ?: navigationBar
        navigationBar.background?.also { _backgroundColor = Color.parseColor(it) }
        navigationBar.frontColor?.also { _frontColor = Color.parseColor(it) }
        navigationBar.isBackgroundTransparent?.also { _isBackgroundTransparent = it }
        navigationBar.changeBackgroundOnScroll?.also { _changeBackgroundOnScroll = it }
        navigationBar.frontColorWhenTransparent?.also { _frontColorWhenTransparent = Color.parseColor(it) }
        // The title is written directly, so it shows even before ready.
        navigationBar.title?.also { titleTV.text = it }
        navigationBar.show?.also { _toolbarShown = it }
        navigationBar.backButton?.also { _backButton = it }
        apply()
    }


    override fun onSaveInstanceState(): Parcelable? {
        val parcelable =  super.onSaveInstanceState()
        // As in the tab layout, a null superclass state is returned unchanged and the navigation
        // bar is not saved.
        return parcelable?.let {
            val state = SavedState(it)
            state.navBar = _navigationBar
            return state
        } ?: parcelable
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is SavedState) {
            super.onRestoreInstanceState(state.superState)
            _navigationBar = state.navBar
            // Replaying through set merges the stored bar with itself and then applies it; apply
            // still waits for ready.
            _navigationBar?.also { set(it) }
        } else {
            super.onRestoreInstanceState(state)
        }
    }


    class SavedState : BaseSavedState {

        var navBar: NavigationBar? = null

        constructor(superState: Parcelable) : super(superState)

        constructor(source: Parcel) : super(source) {
            navBar = source.readParcelable(NavigationBar::class.java.classLoader)
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            super.writeToParcel(parcel, flags)
            parcel.writeParcelable(navBar, flags)
        }

        companion object CREATOR : Parcelable.Creator<SavedState> {
            override fun createFromParcel(parcel: Parcel): SavedState {
                return SavedState(parcel)
            }

            override fun newArray(size: Int): Array<SavedState?> {
                return arrayOfNulls(size)
            }
        }

    }

}
