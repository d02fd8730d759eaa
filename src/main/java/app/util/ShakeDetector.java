package app.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.settings.SettingsDefaults;

public class ShakeDetector	implements 	SensorEventListener
							
{
	private long lastShakeTime;
	private OnShakeListener listener = null;
	public interface OnShakeListener
	{
		void onShake();
	}

	/**
	 * In multiples of gravity; static, so every detector shares it. AppSettings sets it from the
	 * stored value and whenever the user changes it.
	 */
	public static float shakeThreshold = SettingsDefaults.INSTANCE.getScaleFactor();

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		float gX = x / SensorManager.GRAVITY_EARTH;
		float gY = y / SensorManager.GRAVITY_EARTH;
		float gZ = z / SensorManager.GRAVITY_EARTH;

		// gForce will be close to 1 when there is no movement.
		float gForce = (float)Math.sqrt(gX * gX + gY * gY + gZ * gZ);

		if(gForce > shakeThreshold)
		{
			// Without a listener a shake is dropped and does not start the 500 ms window.
			if(listener == null)
				return;
			
			long now = System.currentTimeMillis();
			// Shakes within 500 ms of the last reported one are dropped; lastShakeTime starts at
			// 0, so the first shake passes.
			if(lastShakeTime + 500 > now) return;
			lastShakeTime = now;
			listener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	public void setOnShakeListener(OnShakeListener listener)
	{
		this.listener = listener;
	}
	
}
