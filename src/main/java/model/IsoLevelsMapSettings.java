/*
 * Holds the iso-level map options. The constructor reads them from the default shared preferences,
 * and SaveSettings writes all six back together under the same keys.
 */
package model;

import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

public class IsoLevelsMapSettings {
    public int GRID_NUM;
    public int restoration_cycles;
    public int neighbour_radius;
    public int upscale_multiplier;
    public int marker_style;
    public int transparency;

    /**
     * Missing keys fall back to these defaults: grid 20, restoration cycles 4, neighbour radius 4,
     * upscale 8, marker style 0 and transparency 0.
     */
    public IsoLevelsMapSettings(FragmentActivity activity){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        GRID_NUM = sp.getInt("isolevel_grid_num", 20);
        restoration_cycles = sp.getInt("isolevel_restoration_cycles", 4);
        neighbour_radius = sp.getInt("isolevel_neighbour_radius", 4);
        upscale_multiplier = sp.getInt("isolevel_upscale_multiplier", 8);
        marker_style = sp.getInt("isolevel_marker_style", 0);
        transparency = sp.getInt("isolevel_transparency", 0);
    }

    /**
     * apply() commits all six values as one edit and writes them to disk in the background; a key
     * renamed here must also be renamed in the constructor.
     */
    public void SaveSettings(FragmentActivity activity){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        sp.edit()
                .putInt("isolevel_grid_num", GRID_NUM)
                .putInt("isolevel_restoration_cycles", restoration_cycles)
                .putInt("isolevel_neighbour_radius", neighbour_radius)
                .putInt("isolevel_upscale_multiplier", upscale_multiplier)
                .putInt("isolevel_marker_style", marker_style)
                .putInt("isolevel_transparency", transparency)
                .apply();
    }
}
