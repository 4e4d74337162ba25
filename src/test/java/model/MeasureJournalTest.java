/*
 * Checks that MeasureJournal keeps added entries, delivers them newest first with ids to a load
 * callback on the main looper, and writes its file.
 */
package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MeasureJournalTest {

    /**
     * Duration is derived as end minus start, so an entry from 1000 to 5000 gets 4000.
     */
    private static MeasureJournalEntry entry(long start, long end) {
        MeasureJournalEntry e = new MeasureJournalEntry();
        e.startTime = start;
        e.endTime = end;
        e.duration = end - start;
        return e;
    }

    @Test
    public void addedMeasuresAreListedNewestFirstWithUniqueIdsAndSaved() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // the journal is one per process; each test has its own files folder
        ReflectionHelpers.setStaticField(MeasureJournal.class, "instance", null);
        MeasureJournal journal = MeasureJournal.instance(context);
        journal.add(entry(1_000, 5_000));
        journal.add(entry(2_000, 5_000));

        List<MeasureJournalEntry> listed = new ArrayList<>();
        // The list arrives through the callback, so the loop sleeps and idles the main looper up
        // to 100 times, about 2 s.
        journal.load(listed::addAll);
        for (int i = 0; i < 100 && listed.isEmpty(); i++) {
            TimeUnit.MILLISECONDS.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, listed.size());
        assertEquals(2_000, listed.get(0).startTime);
        // Both entries end at 5000: the first added gets id 5000 and the later one, whose id would
        // repeat, gets 5001; the later start puts it first in the list.
        assertEquals(5_001, listed.get(0).id);
        assertEquals(5_000, listed.get(1).id);
        assertTrue(new File(context.getFilesDir(), MeasureJournal.FILE_NAME).exists());
    }
}
