/*
 * Connects the device accelerometer, gyroscope and compass to a web page's JavaScript, turning
 * each reading into a script built by jsFunctions and passed to evaluateJavascript. Each start
 * call first tells the page whether the sensor is available, then registers a listener only if it
 * is. Both sensorManager and compass are created lazily from the fragment's context on first use,
 * so the fragment must be attached by then. Stop calls and close() unregister the listeners, and
 * close() does so without telling the page.
 */
package io.boxo.events

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import io.boxo.js.JSFunctions
import io.boxo.js.events.ISensorEvents
import io.boxo.ui.main.BoxoFragment
import io.boxo.utils.Compass

class SensorEvents(
    private val fragment: BoxoFragment,
    private val jsFunctions: JSFunctions,
    private val evaluateJavascript: (String) -> Unit,
) : ISensorEvents {

    /**
     * Resolved once and reused, so every register and unregister call goes through the same
     * manager instance.
     */
    private val sensorManager: SensorManager by lazy {
        fragment.requireContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }

    /**
     * Nullable, so every compass call uses safe calls and does nothing when no instance could be
     * created.
     */
    private val compass: Compass? by lazy {
        Compass.newInstance(fragment.requireContext())
    }

    private val accelerometerListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // Destructuring reads only the first three entries of the values array, the x, y and z
            // axes.
            val (x, y, z) = event.values
            evaluateJavascript(jsFunctions.onAccelerometerChange(x, y, z))
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    private val gyroscopeListener = object : SensorEventListener {

        override fun onSensorChanged(event: SensorEvent) {
            val (x, y, z) = event.values
            evaluateJavascript(jsFunctions.onGyroscopeChange(x, y, z))
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    override fun startAccelerometer(requestId: String, interval: Int) {
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // The page gets the availability flag before registration, so a missing sensor still
        // produces a reply with false.
        evaluateJavascript(jsFunctions.startAccelerometer(requestId, sensor != null))
        // The interval is treated as milliseconds and converted to microseconds, with values below
        // 5 raised to 5000 µs; for example, 20 becomes 20000 and 2 or -1 becomes 5000.
        val samplingPeriodUs = if (interval < 5) 5000 else interval * 1000
        sensor?.let {
            sensorManager.registerListener(accelerometerListener, it, samplingPeriodUs)
        }
    }

    override fun stopAccelerometer(requestId: String) {
        evaluateJavascript(jsFunctions.stopAccelerometer(requestId))
        // The page is told the sensor stopped even if it was never started, and unregistering
        // removes this listener from every sensor.
        sensorManager.unregisterListener(accelerometerListener)
    }

    override fun startGyroscope(requestId: String, interval: Int) {
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        evaluateJavascript(jsFunctions.startGyroscope(requestId, sensor != null))
        val samplingPeriodUs = if (interval < 5) 5000 else interval * 1000
        sensor?.let {
            sensorManager.registerListener(gyroscopeListener, it, samplingPeriodUs)
        }
    }

    override fun stopGyroscope(requestId: String) {
        evaluateJavascript(jsFunctions.stopGyroscope(requestId))
        sensorManager.unregisterListener(gyroscopeListener)
    }

    override fun startCompass(requestId: String) {
        // The callback is attached before start(), so readings produced once started reach the
        // page.
        compass?.setOnNewAzimuth {
            evaluateJavascript(jsFunctions.onCompassChange(it))
        }
        // The reported flag is true only when a compass exists and start() returns a non-null
        // value.
        evaluateJavascript(jsFunctions.startCompass(requestId, compass?.start() != null))
    }

    override fun stopCompass(requestId: String) {
        compass?.stop()
        evaluateJavascript(jsFunctions.stopCompass(requestId))
    }

    fun close() {
        compass?.stop()
        sensorManager.unregisterListener(gyroscopeListener)
        sensorManager.unregisterListener(accelerometerListener)
    }

}
