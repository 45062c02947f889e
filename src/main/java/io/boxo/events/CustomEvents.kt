/*
 * Passes custom events from miniapp JavaScript to the current miniapp's host listener.
 */
package io.boxo.events

import io.boxo.js.events.ICustomEvents
import io.boxo.js.params.CustomEvent
import io.boxo.ui.main.BoxoFragment
import io.boxo.ui.main.BoxoViewModel

internal class CustomEvents(
    private val fragment: BoxoFragment,
    private val viewModel: BoxoViewModel,
) : ICustomEvents {
    override fun customEvent(customEvent: CustomEvent) {
        val miniapp = viewModel.miniapp
        // With no listener set, the ?. call skips handle and the event is dropped.
        miniapp.customEventListener?.handle(fragment, miniapp, customEvent)
    }
}
