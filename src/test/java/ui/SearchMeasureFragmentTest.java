/*
 * Tests the search page of the demo main screen: live readings reaching its labels, and a timed
 * measurement that lands in the measure journal and is then filtered, commented and deleted
 * through the page. Before each test the activity starts with the needed permissions and switches
 * to SCREEN_DEMO. The first child fragment of the main screen is then taken as the
 * SearchMeasureFragment. run() advances the main looper, load() and journal() read the journal
 * through its asynchronous callback, and list() lays out the RecyclerView so its rows follow the
 * latest filter.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.mitavio.scid.AndroidHost;
import com.mitavio.scid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import model.MeasureJournal;
import model.MeasureJournalEntry;

@RunWith(RobolectricTestRunner.class)
public class SearchMeasureFragmentTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final AndroidHost host = new AndroidHost();
    private MainActivitySingle activity;
    private SearchMeasureFragment tab;

    @Before
    public void startDemo() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivitySingle.class).setup().get();
        host.settle();
        activity.setScreen(MainActivitySingle.SCREEN_DEMO);
        host.settle();
        Fragment main = activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
        // Relies on the search page being the first child fragment added under the main screen;
        // any other first child makes this cast throw.
        tab = (SearchMeasureFragment) main.getChildFragmentManager().getFragments().get(0);
    }

    private void run(int seconds) {
        // Advances the looper clock first, then lets the host settle for whatever that run posted.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        host.settle();
    }

    /** Reads the journal twice: the journal runs loads in order, so the second one also waits out
     *  the reload that the page started on the change broadcast. */
    private List<MeasureJournalEntry> journal() throws InterruptedException {
        load();
        return load();
    }

    private List<MeasureJournalEntry> load() throws InterruptedException {
        List<MeasureJournalEntry> entries = new ArrayList<>();
        // A one-element array, because a lambda may only capture effectively final locals; the
        // callback flips it once the list has been copied.
        boolean[] done = {false};
        MeasureJournal.instance(app).load(list -> {
            entries.addAll(list);
            done[0] = true;
        });
        // Waits at most about 1 s (100 × 10 ms), idling the main looper each round so a callback
        // posted there can run; on time-out the returned list may be empty.
        for (int i = 0; i < 100 && !done[0]; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return entries;
    }

    private RecyclerView list() {
        RecyclerView list = tab.requireView().findViewById(R.id.journal_list);
        // A fresh measure and layout at 480 × 2000 px on every call binds view holders for the
        // current rows, which findViewHolderForAdapterPosition below needs.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    @Test
    public void theSearchPageShowsTheDemoReadingsAsTheyArrive() {
        TextView doseRate = tab.requireView().findViewById(R.id.med_label);
        TextView counts = tab.requireView().findViewById(R.id.cpm_textview);
        run(3);
        String first = counts.getText().toString();
        assertFalse(doseRate.getText().toString().isEmpty());
        assertFalse(first.isEmpty());
    }

    @Test
    public void aTimedMeasurementEndsInTheJournalWhichFiltersOpensCommentsAndDeletes() throws Exception {
        TextView button = tab.requireView().findViewById(R.id.reset_btn);
        // The first click starts the timed measurement; the second click after the loop ends it.
        button.performClick();
        // the demo device times the measurement by the wall clock, the looper by its own
        for (int i = 0; i < 3; i++) {
            Thread.sleep(600);
            run(2);
        }
        button.performClick();
        run(2);
        List<MeasureJournalEntry> entries = journal();
        // Exactly one entry, the single measurement just ended.
        assertEquals(1, entries.size());
        run(1);
        assertEquals(1, list().getAdapter().getItemCount());

        // a dose-rate bound that isn't a number leaves the list as it is; one above every entry empties it
        EditText min = tab.requireView().findViewById(R.id.journal_doserate_min);
        min.setText("abc");
        assertEquals(1, list().getAdapter().getItemCount());
        min.setText("1000");
        assertEquals(0, list().getAdapter().getItemCount());
        // Clearing the field removes the bound, so the entry shows again.
        min.setText("");
        assertEquals(1, list().getAdapter().getItemCount());

        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle();
        // Found by its tag in the page's child manager, so the row click must have added the
        // dialog there before this line.
        DialogFragment entry = (DialogFragment) tab.getChildFragmentManager().findFragmentByTag("journal_entry_dialog");
        AlertDialog dialog = (AlertDialog) entry.getDialog();
        ((EditText) dialog.findViewById(R.id.journal_entry_comment)).setText("Cs-137 check source");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // journal() reads the entry back from storage, so this checks that the positive button
        // saved the comment and did not only change the row.
        assertEquals("Cs-137 check source", journal().get(0).comment);
        EditText search = tab.requireView().findViewById(R.id.journal_search);
        search.setText("cobalt");
        assertEquals(0, list().getAdapter().getItemCount());
        // "check cs" matches while "cobalt" does not, and neither "check cs" nor its lower case
        // occurs in the comment as one string, so the search is expected to match each word on its
        // own, without regard to case.
        search.setText("check cs");
        assertEquals(1, list().getAdapter().getItemCount());

        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle();
        entry = (DialogFragment) tab.getChildFragmentManager().findFragmentByTag("journal_entry_dialog");
        ((AlertDialog) entry.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.settle();
        DialogFragment confirm = null;
        for (Fragment f : tab.getChildFragmentManager().getFragments())
            if (f.getTag() != null && f.getTag().startsWith("journal_delete_dialog_"))
                confirm = (DialogFragment) f;
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(journal().isEmpty());
    }
}
