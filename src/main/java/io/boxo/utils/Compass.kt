/*
 * Combines the latest accelerometer and magnetometer readings into a rotation matrix and takes the
 * first orientation angle as the azimuth. newInstance returns a compass only when both sensors
 * exist. start registers it for both and backs out if either registration fails. stop unregisters
 * it and clears the cached readings, so a later start waits for fresh values from both sensors.
 * The listener fires only when the whole degree changes.
 */
package io.boxo.utils

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Azimuth in whole degrees from magnetic north (0 to 359), from the accelerometer and the
 * magnetometer; each change is handed to the listener set by [setOnNewAzimuth].
 */
class Compass private constructor(
    private val sensorManager: SensorManager,
    private val accelerometer: Sensor,
    private val magnetometer: Sensor
) : SensorEventListener {

    private val gravity = FloatArray(3)
    private val geomagnetic = FloatArray(3)
    private var hasGravity = false
    private var hasGeomagnetic = false
    private var azimuth: Int? = null
    private var onNewAzimuth: ((Int) -> Unit)? = null

    fun setOnNewAzimuth(listener: (Int) -> Unit) {
        onNewAzimuth = listener
    }

    /** Returns this compass when both sensors are listened to, null otherwise. */
    fun start(): Compass? {
        val started = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI) &&
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI)
        // If the first registration succeeds but the second fails, stop() removes the first, so no
        // half-registered listener remains.
        return if (started) this else null.also { stop() }
    }

    fun stop() {
        sensorManager.unregisterListener(this)
        hasGravity = false
        hasGeomagnetic = false
        azimuth = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> event.values.copyInto(gravity, endIndex = 3).also { hasGravity = true }
            Sensor.TYPE_MAGNETIC_FIELD -> event.values.copyInto(geomagnetic, endIndex = 3).also { hasGeomagnetic = true }
        }
        // No angle is computed until each sensor has reported at least once since start or the
        // last stop.
        if (!hasGravity || !hasGeomagnetic) return
        val rotation = FloatArray(9)
        // Skips this event when no rotation matrix can be built from the two readings.
        if (!SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) return
        val orientation = SensorManager.getOrientation(rotation, FloatArray(3))
        // The angle arrives in radians from -pi to pi. Adding 360 and taking the remainder maps it
        // to 0..359, e.g. -90 becomes 270 and 45 stays 45; toInt then drops the fraction.
        val degrees = ((Math.toDegrees(orientation[0].toDouble()) + 360) % 360).toInt()
        // Events that round to the same degree are dropped. azimuth starts as null, so the first
        // computed angle after start is always reported.
        if (degrees != azimuth) {
            azimuth = degrees
            onNewAzimuth?.invoke(degrees)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    companion object {
        /** Null when the device lacks an accelerometer or a magnetometer. */
        fun newInstance(context: Context): Compass? {
            val manager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return null
            val accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return null
            val magnetometer = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) ?: return null
            return Compass(manager, accelerometer, magnetometer)
        }
    }
}
