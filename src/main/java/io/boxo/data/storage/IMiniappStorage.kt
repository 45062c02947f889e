/*
 * Key-value store contract for one miniapp: paged keys, set, bulk get, remove, clear.
 */
package io.boxo.data.storage

interface IMiniappStorage {

    fun getKeys(count: Int, offset: Int): List<String>

    fun set(key: String, value: Any)

    fun get(keys: Array<String>): Map<String, *>

    fun remove(key: String)

    fun clear()
}
