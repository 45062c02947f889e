/*
 * Describes a tab bar whose fields are all optional, so merge can lay a partial update over a
 * fuller state. Each nullable field crosses a Parcel as a 0/1 presence int followed, when 1, by
 * its value. The nested Tab, Badge and Options write their own fields in a fixed order, and each
 * createFromParcel reads them back in exactly the order writeToParcel wrote them, so both sides
 * must change together.
 */
package io.boxo.js.params

import android.os.Parcel
import android.os.Parcelable

data class TabBar(
    val show: Boolean?,
    val activeTab: Int?,
    val list: Array<Tab>?,
    val badges: Array<Badge>?,
    val options: Options?
) : Parcelable {

    /**
     * One tab entry; both strings are read back with !!, which relies on writeToParcel having
     * written non-null strings for them.
     */
    data class Tab(val tabId: Int, val tabName: String, val tabIcon: String) : Parcelable {

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Tab> {
                override fun createFromParcel(source: Parcel) = Tab(
                    source.readInt(),
                    source.readString()!!,
                    source.readString()!!
                )

                override fun newArray(size: Int) = arrayOfNulls<Tab>(size)
            }
        }

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(tabId)
            dest.writeString(tabName)
            dest.writeString(tabIcon)
        }
    }

    data class Badge(
        val tabId: Int,
        val background: String,
        val color: String,
        val value: String?
    ) : Parcelable {

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Badge> {
                // value may be null because writeString and readString carry null themselves, so
                // it needs no presence flag.
                override fun createFromParcel(source: Parcel) = Badge(
                    source.readInt(),
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()
                )

                override fun newArray(size: Int) = arrayOfNulls<Badge>(size)
            }
        }

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(tabId)
            dest.writeString(background)
            dest.writeString(color)
            dest.writeString(value)
        }
    }

    data class Options(
        val background: String? = null,
        val color: String? = null,
        val selectedColor: String? = null,
        val hasBorder: Boolean? = null,
        val borderColor: String? = null
    ) : Parcelable {

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Options> {
                override fun createFromParcel(source: Parcel) = Options(
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    if (source.readInt() == 0) null else source.readInt() != 0,
                    source.readString()
                )

                override fun newArray(size: Int) = arrayOfNulls<Options>(size)
            }
        }

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(background)
            dest.writeString(color)
            dest.writeString(selectedColor)
            if (hasBorder == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (hasBorder) 1 else 0)
            }
            dest.writeString(borderColor)
        }
    }

    /**
     * Returns a copy in which every non-null field of tabBar replaces the current one, while list
     * and badges are swapped whole rather than combined. Options merge field by field: current
     * options(color = "red") plus incoming options(background = "blue") yields background blue and
     * color red. When this bar has no options, the merge starts from an all-null Options.
     */
    fun merge(tabBar: TabBar): TabBar {
        // copy() is shallow, so the list and badges arrays stay shared with this instance.
        var result: TabBar = copy()

        tabBar.show?.let { result = result.copy(show = it) }

        tabBar.activeTab?.let { result = result.copy(activeTab = it) }
        tabBar.list?.let { result = result.copy(list = it) }
        tabBar.badges?.let { result = result.copy(badges = it) }
        tabBar.options?.let {
            var options = result.options?.copy() ?: Options()

            it.background?.let { value -> options = options.copy(background = value) }
            it.color?.let { value -> options = options.copy(color = value) }
            it.selectedColor?.let { value -> options = options.copy(selectedColor = value) }
            it.hasBorder?.let { value -> options = options.copy(hasBorder = value) }
            it.borderColor?.let { value -> options = options.copy(borderColor = value) }

            result = result.copy(options = options)
        }

        return result
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TabBar> {
            // Kotlin evaluates arguments left to right, so each flag is read before the value it
            // guards; for list and badges, the next int is the element count, and the elements are
            // then read one by one from the same parcel.
            override fun createFromParcel(source: Parcel) = TabBar(
                if (source.readInt() == 0) null else source.readInt() != 0,
                if (source.readInt() == 0) null else source.readInt(),
                if (source.readInt() == 0) null
                else Array(source.readInt()) { Tab.CREATOR.createFromParcel(source) },
                if (source.readInt() == 0) null
                else Array(source.readInt()) { Badge.CREATOR.createFromParcel(source) },
                if (source.readInt() == 0) null else Options.CREATOR.createFromParcel(source)
            )

            override fun newArray(size: Int) = arrayOfNulls<TabBar>(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Presence flag is 1 when show is set, followed by its value as 1 or 0; the reader takes
        // that second int only after seeing 1.
        dest.writeInt(show?.let { 1 } ?: 0)
        show?.let { dest.writeInt(if (it) 1 else 0) }

        dest.writeInt(activeTab?.let { 1 } ?: 0)
        activeTab?.let { dest.writeInt(it) }

        dest.writeInt(list?.let { 1 } ?: 0)
        list?.let { list ->
            dest.writeInt(list.size)
            list.forEach { it.writeToParcel(dest, flags) }
        }

        dest.writeInt(badges?.let { 1 } ?: 0)
        badges?.let { badges ->
            dest.writeInt(badges.size)
            badges.forEach { it.writeToParcel(dest, flags) }
        }

        // When options is null, only the 0 flag is written; otherwise Options writes its own
        // fields right after the 1.
        dest.writeInt(options?.let { 1 } ?: 0)
        options?.writeToParcel(dest, flags)
    }
}
