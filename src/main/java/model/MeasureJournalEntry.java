/*
 * Holds one finished measure as the journal stores it, with every field public. copy duplicates
 * each field, so a journal entry and a snapshot handed out share no mutable state. toJson and
 * fromJson convert one entry to and from an element of the saved "entries" array. Optional
 * readings are a has-flag plus a value in memory, but in JSON they exist only as the presence or
 * absence of their keys.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A measure as stored in the journal: the result, the alarm flag, the reason
 * the measure stopped, and the dosimeter that made it.
 */
public class MeasureJournalEntry
{
  // In which way the measure was stopped
  public static final int STOP_MANUAL = 0;
  public static final int STOP_ERROR = 1;
  public static final int STOP_TIMER = 2;

  /**
   * Unique within the journal: MeasureJournal.add sets it from endTime and adds 1 until it is
   * free, so two measures ending at 5000 get ids 5000 and 5001.
   */
  public long id;
  public long startTime;
  public long endTime;
  public long duration;
  public float doserate;
  public float error;
  /**
   * Defaults to 1 here and in fromJson, so an entry read from JSON without "sigma" matches a
   * freshly built one.
   */
  public int sigma = 1;
  public long pulses;
  public float cpm;
  public boolean alarm;
  /**
   * Holds one of the STOP_ constants; fromJson falls back to STOP_MANUAL when "stop" is missing.
   */
  public int stopReason = STOP_MANUAL;
  public int stopValue;
  // dosimeter as of the measure
  public int deviceType;
  /**
   * Non-null defaults make toJson always write "address", "firmware" and "comment", and fromJson
   * restores missing ones as empty strings through optString.
   */
  public String deviceAddress = "";
  public String firmware = "";
  // readings that are available only on some dosimeters
  public boolean hasTemperature;
  public int temperature;
  public boolean hasPressure;
  public float pressure;
  // geolocation of the measure
  public boolean hasLocation;
  public double latitude;
  public double longitude;
  public float accuracy;
  // free-form note about the measure
  public String comment = "";


  public MeasureJournalEntry()
  {
  }


  /** An independent copy, so a callback cannot change the journal. */
  public MeasureJournalEntry copy()
  {
    // Strings are shared, which is harmless because they are immutable; every other field is a
    // primitive, so the copy is independent.
    MeasureJournalEntry entry = new MeasureJournalEntry();
    entry.id = id;
    entry.startTime = startTime;
    entry.endTime = endTime;
    entry.duration = duration;
    entry.doserate = doserate;
    entry.error = error;
    entry.sigma = sigma;
    entry.pulses = pulses;
    entry.cpm = cpm;
    entry.alarm = alarm;
    entry.stopReason = stopReason;
    entry.stopValue = stopValue;
    entry.deviceType = deviceType;
    entry.deviceAddress = deviceAddress;
    entry.firmware = firmware;
    entry.hasTemperature = hasTemperature;
    entry.temperature = temperature;
    entry.hasPressure = hasPressure;
    entry.pressure = pressure;
    entry.hasLocation = hasLocation;
    entry.latitude = latitude;
    entry.longitude = longitude;
    entry.accuracy = accuracy;
    entry.comment = comment;
    return entry;
  }


  public JSONObject toJson()
      throws JSONException
  {
    JSONObject json = new JSONObject();
    json.put( "id", id );
    json.put( "start", startTime );
    json.put( "end", endTime );
    json.put( "duration", duration );
    json.put( "doserate", doserate );
    json.put( "error", error );
    json.put( "sigma", sigma );
    json.put( "pulses", pulses );
    json.put( "cpm", cpm );
    json.put( "alarm", alarm );
    json.put( "stop", stopReason );
    json.put( "stopValue", stopValue );
    json.put( "deviceType", deviceType );
    json.put( "address", deviceAddress );
    json.put( "firmware", firmware );
    // An optional reading is written only when its flag is set, so an entry with hasTemperature
    // false omits "temperature" and reads back with the flag false and the value 0.
    if ( hasTemperature )
      json.put( "temperature", temperature );
    if ( hasPressure )
      json.put( "pressure", pressure );
    if ( hasLocation )
    {
      json.put( "lat", latitude );
      json.put( "lon", longitude );
      json.put( "accuracy", accuracy );
    }
    json.put( "comment", comment );
    return json;
  }


  public static MeasureJournalEntry fromJson( JSONObject json )
      throws JSONException
  {
    MeasureJournalEntry entry = new MeasureJournalEntry();
    // Only "id" is required: getLong throws JSONException when it is absent, which makes
    // MeasureJournal treat the whole file as unreadable or reject the backup; every other key
    // falls back to a default.
    entry.id = json.getLong( "id" );
    entry.startTime = json.optLong( "start" );
    entry.endTime = json.optLong( "end" );
    entry.duration = json.optLong( "duration" );
    entry.doserate = (float) json.optDouble( "doserate", 0.0 );
    entry.error = (float) json.optDouble( "error", 0.0 );
    entry.sigma = json.optInt( "sigma", 1 );
    entry.pulses = json.optLong( "pulses" );
    entry.cpm = (float) json.optDouble( "cpm", 0.0 );
    entry.alarm = json.optBoolean( "alarm" );
    entry.stopReason = json.optInt( "stop", STOP_MANUAL );
    entry.stopValue = json.optInt( "stopValue" );
    entry.deviceType = json.optInt( "deviceType" );
    entry.deviceAddress = json.optString( "address" );
    entry.firmware = json.optString( "firmware" );
    entry.hasTemperature = json.has( "temperature" );
    entry.temperature = json.optInt( "temperature" );
    entry.hasPressure = json.has( "pressure" );
    entry.pressure = (float) json.optDouble( "pressure", 0.0 );
    // Location counts only when both coordinates are present; a missing "accuracy" on its own just
    // reads as 0.
    entry.hasLocation = json.has( "lat" ) && json.has( "lon" );
    entry.latitude = json.optDouble( "lat", 0.0 );
    entry.longitude = json.optDouble( "lon", 0.0 );
    entry.accuracy = (float) json.optDouble( "accuracy", 0.0 );
    entry.comment = json.optString( "comment" );
    return entry;
  }
}
