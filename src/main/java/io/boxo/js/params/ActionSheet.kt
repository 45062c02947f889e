package io.boxo.js.params

class ActionSheet(val header: String?, val list: List<Item>) {
    /** role is "destructive", "cancel", "selected" or null. */
    class Item(val id: Int, val text: String, val role: String?)
}
