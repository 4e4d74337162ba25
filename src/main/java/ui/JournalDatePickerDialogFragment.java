package ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.mitavio.scid.R;

import java.util.Calendar;

/**
 * Lets the user pick the journal day to view. The result is reported to the parent fragment
 * if it implements {@link Listener}. A "clear" option is provided as the neutral button.
 */
public class JournalDatePickerDialogFragment extends DialogFragment {

    public interface Listener {
        /** Called with midnight of the chosen day (local time), or -1 when the selection is cleared. */
        void onJournalDatePicked(String tag, long dayStartMillis);
    }

    private static final String ARG_INITIAL = "initial";

    static JournalDatePickerDialogFragment newInstance(long initialDayMillis) {
        Bundle args = new Bundle();
        args.putLong(ARG_INITIAL, initialDayMillis);

        JournalDatePickerDialogFragment fragment = new JournalDatePickerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        // requireArguments throws if the fragment was created without arguments. The current time
        // is used only when the key is absent.
        calendar.setTimeInMillis(requireArguments().getLong(ARG_INITIAL, System.currentTimeMillis()));

        DatePickerDialog dialog = new DatePickerDialog(requireContext(),
                (view, year, month, dayOfMonth) -> {
                    Calendar picked = Calendar.getInstance();
                    // clear() zeroes the time fields left by getInstance, so the result is local
                    // midnight, as the Listener contract states. DatePicker months are zero-based
                    // like Calendar's, so no offset is needed.
                    picked.clear();
                    picked.set(year, month, dayOfMonth);
                    deliver(picked.getTimeInMillis());
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        // "Clear" as the neutral button reports -1 instead of a date.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.journal_clear),
                (d, which) -> deliver(-1));

        return dialog;
    }

    /**
     * The tag lets a parent hosting several pickers tell them apart. Without a Listener parent the
     * result is dropped.
     */
    private void deliver(long dayStartMillis) {
        Fragment parent = getParentFragment();
        if (parent instanceof Listener) {
            ((Listener) parent).onJournalDatePicked(getTag(), dayStartMillis);
        }
    }
}
