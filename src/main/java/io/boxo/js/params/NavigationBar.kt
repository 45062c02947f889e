/*
 * Holds optional navigation bar settings in which null means "not specified", overlays a partial
 * update onto existing settings, and carries the settings across a Parcel. merge produces the
 * combined result. writeToParcel and CREATOR must use the same field order and the same
 * flag-then-value encoding for nullable Booleans, or every later field is read from the wrong
 * position.
 */
package io.boxo.js.params

import android.os.Parcel
import android.os.Parcelable

data class NavigationBar(
    val title: String? = null,
    val backButton: Boolean? = null,
    val background: String? = null,
    val frontColor: String? = null,
    val show: Boolean? = null,
    val isBackgroundTransparent: Boolean? = null,
    val frontColorWhenTransparent: String? = null,
    val changeBackgroundOnScroll: Boolean? = null
): Parcelable {

    /**
     * Only the non-null fields of navigationBar replace values, so merging {title="A"} into
     * {title="B", show=true} gives {title="A", show=true}. An explicit false still overrides true.
     * The receiver is left unchanged and a new instance is returned.
     */
    fun merge(navigationBar: NavigationBar): NavigationBar {
        var newNavigationBar = this.copy()
        navigationBar.title?.let {newNavigationBar = newNavigationBar.copy(title = it)}
        navigationBar.backButton?.let {newNavigationBar = newNavigationBar.copy(backButton = it)}
        navigationBar.background?.let {newNavigationBar = newNavigationBar.copy(background = it)}
        navigationBar.frontColor?.let {newNavigationBar = newNavigationBar.copy(frontColor = it)}
        navigationBar.show?.let {newNavigationBar = newNavigationBar.copy(show = it)}
        navigationBar.isBackgroundTransparent?.let {newNavigationBar = newNavigationBar.copy(isBackgroundTransparent = it)}
        navigationBar.frontColorWhenTransparent?.let {newNavigationBar = newNavigationBar.copy(frontColorWhenTransparent = it)}
        navigationBar.changeBackgroundOnScroll?.let {newNavigationBar = newNavigationBar.copy(changeBackgroundOnScroll = it)}
        return newNavigationBar
    }

    override fun describeContents() = 0

    /**
     * The writes run in constructor order (title, backButton, background, frontColor, show,
     * isBackgroundTransparent, frontColorWhenTransparent, changeBackgroundOnScroll), and
     * createFromParcel reads them in that same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.title)
        // A nullable Boolean is written as a single 0 for null, or as 1 followed by 1 or 0 for
        // true or false, so null survives the round trip as distinct from false.
        if (this.backButton == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(if (this.backButton) 1 else 0)
        }
        parcel.writeString(this.background)
        parcel.writeString(this.frontColor)
        if (this.show == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(if (this.show) 1 else 0)
        }
        if (this.isBackgroundTransparent == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(if (this.isBackgroundTransparent) 1 else 0)
        }
        parcel.writeString(this.frontColorWhenTransparent)
        if (this.changeBackgroundOnScroll == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(if (this.changeBackgroundOnScroll) 1 else 0)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NavigationBar> {
            // Kotlin evaluates named arguments in the order they are written, so reads follow the
            // write order. For a Boolean, a 0 flag returns null without reading a second int,
            // which matches the single int written for null.
            override fun createFromParcel(parcel: Parcel) = NavigationBar(
                title = parcel.readString(),
                backButton = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                background = parcel.readString(),
                frontColor = parcel.readString(),
                show = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                isBackgroundTransparent = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                frontColorWhenTransparent = parcel.readString(),
                changeBackgroundOnScroll = if (parcel.readInt() == 0) null else parcel.readInt() != 0
            )

            override fun newArray(size: Int) = arrayOfNulls<NavigationBar?>(size)
        }
    }
}
