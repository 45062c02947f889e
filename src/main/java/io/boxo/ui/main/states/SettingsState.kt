/*
 * Immutable status value for loading mini-app settings: companion factories build each State, and
 * only the not-available error is given a message.
 */
package io.boxo.ui.main.states

class SettingsState(val state: State, val message: String = "") {
    companion object {
        fun loading() = SettingsState(State.LOADING_MINIAPP_SETTINGS)
        fun internetError() = SettingsState(State.INTERNET_ERROR)
        fun defaultError() = SettingsState(State.DEFAULT_ERROR)
        /**
         * The message defaults to empty, so callers may omit the reason.
         */
        fun notAvailableError(message: String = "") = SettingsState(State.NOT_AVAILABLE_ERROR, message)
        fun success() = SettingsState(State.SUCCESS)
    }

    enum class State {
        LOADING_MINIAPP_SETTINGS,
        INTERNET_ERROR,
        DEFAULT_ERROR,
        NOT_AVAILABLE_ERROR,
        SUCCESS,
    }
}
