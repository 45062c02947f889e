/*
 * Handles a page's storage requests by forwarding them to a per-app storage keyed by
 * viewModel.appId and sending the reply, tagged with the requestId, back through
 * evaluateJavascript. The storage is created on first request and needs the fragment attached at
 * that point. If a storage call throws, the reply script is never sent.
 */
package io.boxo.events

import io.boxo.data.storage.IMiniappStorage
import io.boxo.data.storage.MiniappStorage
import io.boxo.js.JSFunctions
import io.boxo.js.events.IStorageEvents
import io.boxo.ui.main.BoxoFragment
import io.boxo.ui.main.BoxoViewModel

class StorageEvents(
    private val fragment: BoxoFragment,
    private val jsFunctions: JSFunctions,
    private val viewModel: BoxoViewModel,
    private val evaluateJavascript: (script: String) -> Unit
) : IStorageEvents {

    private val miniappStorage: IMiniappStorage by lazy { MiniappStorage(fragment.requireContext(), viewModel.appId) }

    override fun storageGet(requestId: String, keys: Array<String>) {
        val data = miniappStorage.get(keys)
        evaluateJavascript(jsFunctions.storageGetResult(requestId, data))
    }

    /**
     * The count and offset are passed through unchanged, so paging behaviour depends entirely on
     * the storage.
     */
    override fun storageGetKeys(requestId: String, count: Int, offset: Int) {
        val keys = miniappStorage.getKeys(count, offset)
        evaluateJavascript(jsFunctions.storageGetKeysResult(requestId, keys))
    }

    /**
     * The reply is a generic success with no data, sent only after set returns normally.
     */
    override fun storageSet(requestId: String, key: String, value: Any) {
        miniappStorage.set(key, value)
        evaluateJavascript(jsFunctions.storageSuccessResult(requestId))
    }

    override fun storageRemove(requestId: String, key: String) {
        miniappStorage.remove(key)
        evaluateJavascript(jsFunctions.storageSuccessResult(requestId))
    }

    override fun storageClear(requestId: String) {
        miniappStorage.clear()
        evaluateJavascript(jsFunctions.storageSuccessResult(requestId))
    }

}
