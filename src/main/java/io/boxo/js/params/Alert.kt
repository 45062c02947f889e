package io.boxo.js.params

class Alert(
    val requestId: String,
    val header: String?,
    val message: String?,
    val buttons: List<Item>
) {
    /** role "destructive" colours the button as such. */
    class Item(val id: Int, val text: String, val role: String?)
}
