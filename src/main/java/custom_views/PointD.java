/*
 * Mutable holder for a double-precision point with an index and an alert flag; the three-argument
 * constructor leaves index at 0.
 */
package custom_views;

public class PointD {
    public double x;
    public double y;
    public double index;
    public boolean alert_flag;

    public PointD(double x, double y, boolean alert_flag) {
        this.x = x;
        this.y = y;
        this.alert_flag = alert_flag;
    }

    public PointD(double x, double y, double index, boolean alert_flag) {
        this.x = x;
        this.y = y;
        this.index = index;
        this.alert_flag = alert_flag;
    }
}
