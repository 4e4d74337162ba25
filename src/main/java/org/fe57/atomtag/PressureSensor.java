/*
 * Reads the phone's barometer. The constructor looks up the default pressure sensor. start
 * registers this object as a listener at the normal rate, and stop unregisters it. Each event is
 * converted with Const.hPaTommHg and cached together with its accuracy for the getters to return.
 * If the phone has no pressure sensor, start and stop do nothing and the pressure stays at 0.
 */
package org.fe57.atomtag;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.mitavio.scid.Const;
import com.mitavio.scid.R;

public class PressureSensor implements SensorEventListener{
	private final SensorManager sensorManager;
	private final Sensor pressureSensor;
	private Context context;
	private boolean isSensorExists;
	private float pressure = 0.0f;
	/**
	 * The accuracy is -1 until the first sensor event or accuracy callback arrives.
	 */
	private int accuracy = -1;
	
	public PressureSensor( Context context )
	{
		this.context = context;

		sensorManager = (SensorManager) context.getSystemService( Context.SENSOR_SERVICE );
		pressureSensor = sensorManager.getDefaultSensor( Sensor.TYPE_PRESSURE );
		isSensorExists = (pressureSensor != null);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if( event.sensor.getType() == Sensor.TYPE_PRESSURE ) {
			// Android reports pressure in values[0] in hPa. The stored value is that reading
			// scaled by the conversion constant.
			pressure = Const.hPaTommHg * event.values[0];
			accuracy = event.accuracy;
		}
	}

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
		// This updates the accuracy only. The pressure keeps its last value.
		this.accuracy = accuracy;
	}

	public boolean isSensorExists() {
		return isSensorExists;
	}

	public float getPressure() {
		return pressure;
	}

	/**
	 * Maps the cached accuracy to a localized string. Any value that matches none of the five
	 * status constants falls through to not_available.
	 */
	public String getMagnetAccuracyToStr() {
		switch( accuracy ) {
			case SensorManager.SENSOR_STATUS_NO_CONTACT:
				return context.getString( R.string.SENSOR_STATUS_NO_CONTACT );
			case SensorManager.SENSOR_STATUS_UNRELIABLE:
				return context.getString( R.string.SENSOR_STATUS_UNRELIABLE );
			case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
				return context.getString( R.string.SENSOR_STATUS_ACCURACY_LOW );
			case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
				return context.getString( R.string.SENSOR_STATUS_ACCURACY_MEDIUM );
			case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
				return context.getString( R.string.SENSOR_STATUS_ACCURACY_HIGH );
			default:
				return context.getString( R.string.not_available );
		}
	}

	public Sensor getSensor() {
		return pressureSensor;
	}

	public int getAccuracy() {
		return accuracy;
	}

	public void start() {
		if( isSensorExists )
			sensorManager.registerListener( this, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL );
	}

	public void stop() {
		// unregisterListener(this) removes this listener from every sensor it was registered for.
		if( isSensorExists )
			sensorManager.unregisterListener( this );
	}
}
