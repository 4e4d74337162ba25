/*
 * Declares what a heatmap tile provider must offer: loading, appending and deleting HPoint data
 * together with an intensity range, settings for marker display, colour, scale, filtering and iso
 * mode, and queries for visible points and hit-testing.
 */
package heatmap;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface IHtileProvider {
    /**
     * Each batch arrives with its own intensity bounds; setLimits and UpdateMinMaxIntensity also
     * change the range.
     */
    void setPoints(List<HPoint> points, float minIntensity, float maxIntensity);
    void deletePoint(HPoint point);
    void clearAlldata();
    void appendPoints(List<HPoint> newPoints, float minIntensity, float maxIntensity);
    void setMarkerDownsamplingStrategy(String strategy);

    List<HPoint> getPoints();
    void setCircleSize(int circleSize);
    void setMapMarkersOrigin(int mapMarkersOrigin);
    void setColorScheme(int colorScheme);
    void setLogScale(boolean logScale);
    void setMaxMarkersLimit(int maxMarkers);
    void setMaxAccuracyFilter(int meters);
    void setMarkerFilterLogic(boolean logicOr);
    boolean getIsoMode();
    void setIsoMode(boolean isoMode);
    void setIsoMarkerType(int isoMarkerType);
    void setLimits(float min, float max);
    float getMinIntensity();
    float getMaxIntensity();
    void UpdateMinMaxIntensity();
    float calculateRadius(HPoint point, float currentZoom);
    boolean isVisible(HPoint point);

    List<HPoint> getVisiblePoints();
    /**
     * tolerancePx is a screen distance in pixels, while latLng is a geographic position.
     */
    HPoint getMarkerAt(LatLng latLng, float tolerancePx);
}
