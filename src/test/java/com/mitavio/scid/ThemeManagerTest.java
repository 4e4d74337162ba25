/*
 * Checks the static mapping from a stored theme name to an AppCompat night mode, as a plain JUnit
 * test with no Android runtime.
 */
package com.mitavio.scid;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;

public class ThemeManagerTest {

    @Test
    public void storedThemeMapsToNightMode() {
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, ThemeManager.toNightMode("day"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, ThemeManager.toNightMode("auto"));
        // anything else, a missing value included, is night
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, ThemeManager.toNightMode("night"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, ThemeManager.toNightMode(null));
    }
}
