/*
 * Holds one int constant, HEATMAP, with the value 2.
 */
package heatmap;

public class HMarkerType {
    public static final int HEATMAP = 2;
}
