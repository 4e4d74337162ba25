/*
 * Plain record of one measure's time, intensity, error and counts.
 */
package model;

public class MeasureNote {
    public long id;
    public long timestamp;
    public float intensity;
    public float error;
    public long duration;
    public long counts;
    public long cpm;
}
