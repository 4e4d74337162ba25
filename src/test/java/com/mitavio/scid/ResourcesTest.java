/*
 * Checks that generated R identifiers resolve to the expected resources under Robolectric:
 * formatted strings, a string array, a plural, a color, an inflated menu with a submenu, and a
 * custom view's attributes.
 */
package com.mitavio.scid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.widget.PopupMenu;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import custom_views.DotsPageIndicator;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void givenIdsResolveToTheLinkedResources() {
        assertEquals("µSv/h", context.getString(R.string.units_usvh));
        // Format arguments are filled in order, so 3 and 7 give "3 of 7"; swapping them would show
        // up here.
        assertEquals("3 of 7", context.getString(R.string.journal_count_filtered, 3, 7));
        assertArrayEquals(new String[]{"urh", "usvh"}, context.getResources().getStringArray(R.array.units_pref_entryvalues));
        // Quantity 2 selects the English plural form used for counts other than one, and the
        // second 2 fills that form's format argument.
        assertEquals("2 unread notifications",
                context.getResources().getQuantityString(R.plurals.notif_poll_body, 2, 2));
        assertEquals(0xFFF44336, context.getColor(R.color.red_500));

        // A PopupMenu with no anchor view serves here only as a source of an empty Menu to inflate
        // into.
        Menu menu = new PopupMenu(context, null).getMenu();
        new android.view.MenuInflater(context).inflate(R.menu.heatmap_menu, menu);
        assertNotNull(menu.findItem(R.id.menu_item_overlayTile).getSubMenu());
    }

    @Test
    public void customViewReadsItsAttributesThroughTheGivenStyleable() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.dotsCount, "5").build();
        DotsPageIndicator dots = new DotsPageIndicator(context, attrs);
        // With dotsCount read as 5 from the attribute set, indices run 0 to 4, so selecting 4
        // succeeds and 5 is refused.
        assertTrue(dots.selectDot(4));
        assertFalse(dots.selectDot(5));
    }
}
