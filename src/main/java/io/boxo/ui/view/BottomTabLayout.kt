/*
 * Renders a bottom tab bar from TabBar updates and keeps it across configuration changes. Each
 * call to set merges the update into the stored tabBar, copies its non-null fields into local
 * state, rebuilds the tab views only when a list is given, then reapplies options, badges,
 * visibility and the active-tab highlight. Tab taps come back through selectTab, which notifies
 * tabClickListener and moves the highlight. onSaveInstanceState stores the merged tabBar, and
 * onRestoreInstanceState replays it through set.
 */
package io.boxo.ui.view

import android.content.Context
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import io.boxo.R
import io.boxo.js.params.TabBar

class BottomTabLayout : FrameLayout {

    private lateinit var container: LinearLayout
    private lateinit var border: View

    private val listOfTabs: MutableList<BottomTabItem> = mutableListOf()

    private var show = false
    private var hasBorder = true
    private var activeTab = 0
    private var tabs: Array<TabBar.Tab> = emptyArray()
    private var options: TabBar.Options = TabBar.Options()
    private var tabBar: TabBar? = null

    var tabClickListener: ((Int) -> Unit)? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    /**
     * Every constructor calls this, so container and border are bound before set can touch them.
     */
    private fun init() {
        View.inflate(context, R.layout.boxo_bottom_tab_layout, this)
        border = findViewById(R.id.border)
        container = findViewById(R.id.tab_layout)
    }

    fun set(tabBar: TabBar) {
        // The merged value is what gets saved; the fields below take only the non-null parts of
        // this update, so anything the update leaves out keeps its earlier value.
        this.tabBar = this.tabBar?.merge(tabBar) ?: tabBar
        tabBar.options?.also { options = it }
        tabBar.list?.also { tabs = it }
        tabBar.activeTab?.also { activeTab = it }
        tabBar.show?.also { show = it }
        if (tabBar.list != null) {
            container.removeAllViews()
            listOfTabs.clear()
            // Each tab gets an equal layout weight, so 4 tabs get 0.25 each; an empty list gives
            // Infinity here, but then no tab is built.
            val ratio = 1f / tabs.size.toFloat()
            tabs.forEach {
                val tab = BottomTabItem.initView(context, it, ::selectTab)
                tab.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    ratio
                )
                // New tabs take the current options even when this update carries none, so an
                // update with only a list keeps the earlier styling.
                tab.options = options
                listOfTabs.add(tab)
                container.addView(tab)
            }
        }
        tabBar.options?.also { options ->
            listOfTabs.forEach { it.options = options }
            options.background?.also { setBackgroundColor(Color.parseColor(it)) }
            options.hasBorder?.also { hasBorder = it }
            options.borderColor?.also { border.setBackgroundColor(Color.parseColor(it)) }
        }
        // A badge list replaces all badges shown before; a badge whose tabId matches no tab is
        // skipped.
        tabBar.badges?.also { list ->
            listOfTabs.forEach { it.hideBadge() }
            list.forEach { badge ->
                listOfTabs
                    .find { it.tabId == badge.tabId }
                    ?.showBadge(badge)
            }
        }
        // Visibility and the highlight are recomputed from stored state on every call, including
        // calls that change neither.
        visibility = if (show) View.VISIBLE else View.GONE
        border.visibility = if (hasBorder) View.VISIBLE else View.GONE
        listOfTabs.forEach {
            // activeTab is matched against each tab's tabId, not its position in the list.
            it.state = it.tabId == activeTab
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val parcelable =  super.onSaveInstanceState()
        // A SavedState is returned only when the superclass returns state; otherwise the null
        // passes through and tabBar is not saved.
        return parcelable?.let {
            val state = SavedState(it)
            state.tabBar = tabBar
            return state
        } ?: parcelable
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is SavedState) {
            super.onRestoreInstanceState(state.superState)
            tabBar = state.tabBar
            tabBar?.also { set(it) }
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    private fun selectTab(tab: BottomTabItem) {
        tabClickListener?.invoke(tab.tabId)
        // The highlight moves after the listener runs, and activeTab is updated last, so later set
        // calls without activeTab keep this tap's tab selected.
        listOfTabs.forEach { it.state = it == tab }
        activeTab = tab.tabId
    }

    class SavedState : BaseSavedState {

        var tabBar: TabBar? = null

        constructor(superState: Parcelable) : super(superState)

        constructor(source: Parcel) : super(source) {
            tabBar = source.readParcelable(TabBar::class.java.classLoader)
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            super.writeToParcel(parcel, flags)
            parcel.writeParcelable(tabBar, flags)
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
