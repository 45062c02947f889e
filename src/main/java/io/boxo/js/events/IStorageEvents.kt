/*
 * Receiver contract for key-value storage requests: read by key array, page keys by count and
 * offset, set, remove and clear.
 */
package io.boxo.js.events

interface IStorageEvents {
    fun storageGet(requestId: String, keys: Array<String>)
    fun storageGetKeys(requestId: String, count: Int, offset: Int)
    fun storageSet(requestId: String, key: String, value: Any)
    fun storageRemove(requestId: String, key: String)
    fun storageClear(requestId: String)
}
