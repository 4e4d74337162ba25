/*
 * Plain record of one timestamped reading with environment values and an alert flag.
 */
package model;

public class MeasureResult {
    public Long _id;
    public long day;
    public long timestamp;
    public float cps;
    public float intensity;
    public float temperature;
    public float pressure;
    public boolean alert_flag;
}
