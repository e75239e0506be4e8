/*
 * Feeds device tilt into the native game layer. The first install call registers one
 * rotation-vector listener, and later calls only update its flip flag. Each sensor event is turned
 * into two angles and passed to GameActivity.Jni.setMotion. The listener, sensor and manager are
 * shared static state, and remove clears all three.
 */
package sts.game;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class Sensors {

  public static void install(Context context, boolean flip) {
    if( ms_sensorManager == null ) {
      ms_sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
      if( ms_sensorManager != null ) {
        ms_sensor = ms_sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        ms_listener = new Listener();
        // The sampling period 10000 is in microseconds, so events are requested about every 10 ms.
        ms_sensorManager.registerListener( ms_listener, ms_sensor, 10000 );
      }
    }
    // This runs on every call, so an existing listener picks up a new flip value without
    // registering again.
    if( ms_listener != null ) {
      ms_listener.m_flip.set(flip);
    }
  }

  public static void remove() {
    ms_sensorManager.unregisterListener( ms_listener );
    ms_listener = null;
    ms_sensor = null;
    ms_sensorManager = null;
  }

  static private class Listener implements SensorEventListener
  {
    /**
     * This is atomic because install writes it while sensor callbacks read it.
     */
    AtomicBoolean m_flip = new AtomicBoolean();

    public void onSensorChanged(SensorEvent event) {
      if( event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR )
      {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        float xSquare = x * x;
        float ySquare = y * y;
        float zSquare = z * z;
        // The three values are the x, y and z parts of a unit quaternion, and w is rebuilt from
        // the unit length; max keeps rounding from producing a negative square root. For example,
        // x=y=z=0 gives w=1, and both angles are atan2(0,1)=0.
        float w = (float)Math.sqrt(Math.max(0.0, 1.0 - (xSquare + ySquare + zSquare)));

        // tilt angles derived from the rotation vector
        float x1 = (float)Math.atan2( (x*w + y*z) * 2.0f, 1.0f - (xSquare - zSquare) * 2.0f );
        float y1 = (float)Math.atan2( (y*w - x*z) * 2.0f, 1.0f - (ySquare - zSquare) * 2.0f );

        // Flip negates both angles, and y1 is passed first in both branches.
        if( m_flip.get() ) {
          GameActivity.Jni.setMotion(-y1, -x1);
        } else {
          GameActivity.Jni.setMotion(y1, x1);
        }
      }
    }
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
  }

  static private Listener ms_listener;
  static private Sensor ms_sensor;
  static private SensorManager ms_sensorManager;
}
