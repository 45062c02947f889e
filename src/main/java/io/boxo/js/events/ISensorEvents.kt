/*
 * Internal receiver contract for starting and stopping accelerometer, gyroscope and compass
 * readings; only the accelerometer and gyroscope starts take an interval.
 */
package io.boxo.js.events

internal interface ISensorEvents {
    fun startAccelerometer(requestId: String, interval: Int)
    fun stopAccelerometer(requestId: String)
    fun startGyroscope(requestId: String, interval: Int)
    fun stopGyroscope(requestId: String)
    fun startCompass(requestId: String)
    fun stopCompass(requestId: String)
}
