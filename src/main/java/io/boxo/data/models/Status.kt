/*
 * Miniapp statuses; JSON status codes 0 to 5 map onto them in order.
 */
package io.boxo.data.models

enum class Status {
    VERIFIED,
    DISABLED,
    NOT_APPROVED,
    PENDING_VERIFICATION,
    NOT_INTEGRATION,
    MAINTENANCE
}
