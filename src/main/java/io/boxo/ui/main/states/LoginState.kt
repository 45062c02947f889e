/*
 * Immutable login status value: companion factories pair each State with a message or data string,
 * and fields a factory does not set keep their defaults.
 */
package io.boxo.ui.main.states

/**
 * data defaults to the text of an empty JSON object.
 */
class LoginState(val state: State, val message: String = "", val data: String = "{}") {
    companion object {
        fun idle() = LoginState(State.IDLE)
        fun loading() = LoginState(State.LOADING)
        fun error(message: String) = LoginState(State.ERROR, message = message)
        fun error(message: String, data: String) = LoginState(State.ERROR, message = message, data = data)
        fun success(data: String) = LoginState(State.SUCCESS, data = data)
    }

    enum class State {
        IDLE,
        LOADING,
        ERROR,
        SUCCESS,
    }
}
