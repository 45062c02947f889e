/*
 * Builds one bottom tab from a TabBar.Tab through initView. It sets the name, loads tab.tabIcon
 * into the icon with Coil's singleton loader when the string isn't blank, passes the item itself
 * to the caller on click, and paints once. Setting options or state repaints the title colour and
 * the icon tint, so a caller switches tabs by flipping state. The badge is shown and styled apart
 * from that colouring.
 */
package io.boxo.ui.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.target
import io.boxo.R
import io.boxo.js.params.TabBar

/**
 * One tab of [BottomTabLayout]: icon, name and badge, coloured by the options and its state.
 */
class BottomTabItem private constructor(context: Context, val tabId: Int) : LinearLayout(context) {

    private val icon: ImageView
    private val title: TextView
    private val badge: TextView

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        inflate(context, R.layout.boxo_bottom_tab_item, this)
        icon = findViewById(R.id.tab_icon)
        title = findViewById(R.id.tab_title)
        badge = findViewById(R.id.tab_badge)
    }

    var options: TabBar.Options = TabBar.Options()
        set(value) {
            field = value
            paint()
        }

    /** True for the active tab. */
    var state: Boolean = false
        set(value) {
            field = value
            paint()
        }

    private fun paint() {
        // Picks selectedColor or color by state. A missing or unparsable string falls back, e.g.
        // an active tab with selectedColor "nope" paints black and an inactive one with a null
        // color paints gray.
        val color = (if (state) options.selectedColor else options.color)
            ?.let { runCatching { Color.parseColor(it) }.getOrNull() }
            ?: if (state) Color.BLACK else Color.GRAY
        title.setTextColor(color)
        icon.imageTintList = ColorStateList.valueOf(color)
    }

    fun showBadge(tabBadge: TabBar.Badge) {
        badge.text = tabBadge.value.orEmpty()
        // Each colour is parsed on its own, so a bad background string leaves the old tint while
        // the text colour can still change; the badge becomes visible either way.
        runCatching { badge.backgroundTintList = ColorStateList.valueOf(Color.parseColor(tabBadge.background)) }
        runCatching { badge.setTextColor(Color.parseColor(tabBadge.color)) }
        badge.isVisible = true
    }

    fun hideBadge() {
        badge.isVisible = false
    }

    companion object {
        fun initView(context: Context, tab: TabBar.Tab, onClick: (BottomTabItem) -> Unit): BottomTabItem =
            BottomTabItem(context, tab.tabId).apply {
                title.text = tab.tabName
                if (tab.tabIcon.isNotBlank()) {
                    SingletonImageLoader.get(context)
                        .enqueue(ImageRequest.Builder(context).data(tab.tabIcon).target(icon).build())
                }
                setOnClickListener { onClick(this) }
                // Paints with the default options and an inactive state until the caller sets
                // them.
                paint()
            }
    }
}
