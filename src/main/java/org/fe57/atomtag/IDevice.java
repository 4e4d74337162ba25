/*
 * Declares everything the app can ask of a connected measuring device. This covers connecting by
 * address, starting and stopping, and reading measurement values such as dose rate, dose, pulses,
 * counts and error. It also covers per-level intensity and dose thresholds, writing calibration
 * and saving it to flash, and settings such as sound responses, search speed, silent mode and the
 * accelerometer. No implementation is shown here, so the order of calls and the meaning of each
 * boolean result are set by the implementing class.
 */
package org.fe57.atomtag;

import java.util.List;

public interface IDevice {
	/**
	 * PulsesResp selects how the device reacts to pulses. ThreshSound selects what happens when a
	 * threshold is crossed.
	 */
	enum PulsesResp { NO_SOUND, CLICKS, BEEPS }
	enum ThreshSound { SOUND, SOUND_VIBRO, DISABLED }

	/**
	 * SEARCH_FAST, SEARCH_MEDIUM and SEARCH_SLOW are the byte values passed to setSearchSpeed and
	 * returned by getSearchSpeed. Interface fields are implicitly public static final.
	 */
	final byte SEARCH_FAST = 0;
	final byte SEARCH_MEDIUM = 1;
	final byte SEARCH_SLOW = 2;

	boolean connect( final String deviceAddress );
	void start();
	void stop();

	void setSyncSettings( boolean enabled );

	byte getDeviceType();
	void setDeviceType( byte devType );

	byte getTemperature();
	boolean isSilentModeActivated();
	boolean setSilentMode( boolean enabled );
	boolean setPulsesSoundResp( PulsesResp pulsesRespType );
	boolean isPulsesRespDIV10();
	boolean setPulseRespDIV10( boolean enabled );

	boolean getRereadConfigFlag();

	PressureSensor getPressureSensor();

	int getQueueSize();

	float getSensitivity();

	boolean accelEnabled( boolean enabled );
	boolean isAccelEnabled();
	void setConfidenceInterval( int percent );

	void set_auto_threshold( int duration_sec );
	void enable_auto_threshold( boolean enabled );

	byte getSearchSpeed();
	boolean setSearchSpeed( byte speed );

	boolean setReconnectionSound( boolean enabled );

	int getAutoTreshTimer();
	void resetAutoTreshStats();
	boolean isAutoThreshReady();
	float getSearchError();
	List<Float> getSearchHistory();
	List<Long> getSearchHistoryX();

	void location_enable( boolean enabled );
	boolean isGpsReady();
	void setMapsMode( int mode );

	boolean isBattCharging();

	boolean setAutoThreshold();

	/**
	 * The same ThreshSound type is returned per level by getIThreshSound and getDThreshSound.
	 */
	boolean enableThreshSoundVibro( boolean enabled, int sound_id, ThreshSound thrsh );

	/**
	 * Both getters take a threshold level index, matching the level argument of setIntensityThresh
	 * and setDoseThresh.
	 */
	float getILevel( int level );
	float getDLevel( int level );

	ThreshSound getIThreshSound( int level );

	ThreshSound getDThreshSound( int level );

	boolean setIntensityThresh( int level, float threshold );
	boolean setDoseThresh( int level, float threshold );

	boolean isMeasureStarted();

	boolean turnOffDevice();

	float getDoserateMeasure();
	float getDose();
	float getErrorMeasure();
	long getPulsesMeasure();
	long getCounts2Sec();
	float getCPSPer2Sec();
	long getMeasureTime();
	int[] getFMSconstants();
	PulsesResp getPulsesSoundResp();
	float getIntensity();

	boolean setDeviceName( String deviceName );
	String getDeviceName();
	String getFirmwareRevision();
	byte getBatt();
	boolean isBadBattery();

	String getDeviceAddr();
	int getConnectionState();
	int getRssi();
	void startMeasure();
	void stopMeasure();
	boolean resetDose();

	boolean playMelody();

	boolean isAlarm();
	boolean isOverload();

	float getDeadtime();

	void readCallibCharacteristic();
	/**
	 * Dead time is passed as a short here, while getDeadtime returns a float.
	 */
	boolean writeCallibChar( final float calibA, final float calibB,
			final float calibC, final short aDeadtime, final int fullRange );
	boolean saveCallibCharToFlash();

	float getBackground_rad();

	// read TEXT char
	void readTextChar();

	short getDoserate_mtime();

	void broadcasts_enable( boolean enable );
}
