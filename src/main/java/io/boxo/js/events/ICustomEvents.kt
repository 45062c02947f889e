/*
 * Receiver contract for custom events, which CustomEventsJsI converts from JSON before delivering.
 */
package io.boxo.js.events

import io.boxo.js.params.CustomEvent

interface ICustomEvents{
    fun customEvent(customEvent: CustomEvent)
}
