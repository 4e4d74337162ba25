/*
 * Shows the archived days in a calendar dialog. The user can pick one day to open, or switch to
 * selection mode and mark several days to export or delete. Each result leaves as a local
 * broadcast: ACTION_DONE with "id", or ACTION_EXPORT and ACTION_DELETE with "days", and the dialog
 * then closes. updateControls keeps the header, paging buttons, selection count and dialog buttons
 * in line with the calendar; it runs on calendar state changes and when the dialog is shown. While
 * the dialog is resumed, it reloads the day list whenever a new day file is created.
 */
package archive;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mitavio.scid.R;

import model.ArchiveDatabase;

public class ListArchiveDialogFragment extends DialogFragment {
    /**
     * Argument key for the day that is open in the graph; it reads -1 when absent.
     */
    private static final String ARG_OPENED_DAY = "opened_day";

    public static final String TAG = ListArchiveDialogFragment.class.getSimpleName();
    public static final String DAYS_ARRAY = "days";
    /**
     * Action names are built from the class's simple name, and ArchiveViewModel registers for
     * them.
     */
    public static final String ACTION_DONE = TAG + "_action_done";
    public static final String ACTION_EXPORT = TAG + "_action_export";
    public static final String ACTION_DELETE = TAG + "_action_delete";

    private ArchiveCalendarView calendarView;
    private TextView titleMonth;
    private TextView titleYear;
    private TextView selectButton;
    private TextView selectedCount;
    private View prevButton;
    private View nextButton;
    private AlertDialog deleteConfirmation;

    /**
     * Starts disabled; updateControls turns it on only in selection mode, so Back leaves selection
     * mode instead of closing the dialog.
     */
    private final OnBackPressedCallback cancelSelectionOnBack =
            new OnBackPressedCallback(false) {
                @Override
                public void handleOnBackPressed() {
                    calendarView.setSelectionMode(false);
                }
            };

    /**
     * Picking a day broadcasts it and closes the dialog; any other calendar change refreshes the
     * controls.
     */
    private final ArchiveCalendarView.Listener calendarListener = new ArchiveCalendarView.Listener() {
        @Override
        public void onDayPicked(long day) {
            Intent intent = new Intent();
            intent.setAction(ACTION_DONE);
            intent.putExtra("id", day);
            LocalBroadcastManager.getInstance(requireContext().getApplicationContext())
                    .sendBroadcast(intent);
            dismiss();
        }

        @Override
        public void onStateChanged() {
            updateControls();
        }
    };

    /**
     * The filter set in onResume admits only ACTION_FILE_CREATED, so every broadcast received here
     * reloads the days.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshDays();
        }
    };

    /**
     * The day is kept in the arguments so it is still there when the fragment is recreated.
     */
    public static ListArchiveDialogFragment instance(long openedDay) {
        ListArchiveDialogFragment fragment = new ListArchiveDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_OPENED_DAY, openedDay);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (calendarView != null) {
            calendarView.saveState(outState);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialog);
        // Export and delete get null listeners here and real ones in the show listener. Setting a
        // button's own click listener keeps it from closing the dialog on its own, which lets
        // delete ask for confirmation first.
        builder.setNeutralButton(R.string.close_text, (dialog, id) -> dismiss());
        builder.setPositiveButton(R.string.export_archive, null);
        builder.setNegativeButton(R.string.delete_graph, null);

        View view = LayoutInflater.from(requireActivity()).inflate(R.layout.archive_list_dialog, null);
        calendarView = view.findViewById(R.id.calendar);
        titleMonth = view.findViewById(R.id.calendar_title_month);
        titleYear = view.findViewById(R.id.calendar_title_year);
        selectButton = view.findViewById(R.id.calendar_select);
        selectedCount = view.findViewById(R.id.calendar_selected_count);
        prevButton = view.findViewById(R.id.calendar_prev);
        nextButton = view.findViewById(R.id.calendar_next);

        prevButton.setOnClickListener(v -> calendarView.showPrevious());
        nextButton.setOnClickListener(v -> calendarView.showNext());
        titleMonth.setOnClickListener(v -> calendarView.showMonths(calendarView.getYear()));
        titleYear.setOnClickListener(v -> calendarView.showYears(calendarView.getYear()));
        selectButton.setOnClickListener(v -> calendarView.setSelectionMode(!calendarView.isSelectionMode()));

        // setDays runs before restoreState. Without saved state, the calendar shows the month of
        // the open day, or of the latest day when none is open; with neither above 0 it is left as
        // it is.
        long openedDay = requireArguments().getLong(ARG_OPENED_DAY, -1);
        calendarView.setOpenedDay(openedDay);
        calendarView.setDays(ArchiveModel.instance(requireContext().getApplicationContext()).getRecordsArray());
        if (!calendarView.restoreState(savedInstanceState)) {
            long initialDay = openedDay > 0 ? openedDay : calendarView.getLatestDay();
            if (initialDay > 0) {
                calendarView.showMonthOf(initialDay);
            }
        }
        calendarView.setListener(calendarListener);
        // The dialog has no buttons yet, so this pass updates only the views; the show listener
        // runs it again once the buttons exist.
        updateControls();

        builder.setView(view);

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        // The callback is added to the dialog's own dispatcher, because Back goes to the dialog
        // while it is shown.
        dialog.getOnBackPressedDispatcher().addCallback(cancelSelectionOnBack);
        // Buttons exist only after the dialog is shown.
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view1 -> exportSelected());
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view2 -> confirmDeleteSelected());
            updateControls();
        });
        return dialog;
    }

    private void updateControls() {
        // Can be called before onCreateDialog has built the views.
        if (calendarView == null) {
            return;
        }
        // mode 0: days of a month, 1: months of a year, otherwise: years of a decade
        switch (calendarView.getMode()) {
            case 0 -> {
                titleMonth.setVisibility(View.VISIBLE);
                setTitle(titleMonth, calendarView.getMonthName(calendarView.getMonth()), true);
                setTitle(titleYear, String.valueOf(calendarView.getYear()), true);
            }
            case 1 -> {
                titleMonth.setVisibility(View.GONE);
                setTitle(titleYear, String.valueOf(calendarView.getYear()), true);
            }
            default -> {
                titleMonth.setVisibility(View.GONE);
                int decadeStart = calendarView.getDecadeStart();
                // The decade title cannot be clicked. With decadeStart 2020 it reads "2020 –
                // 2029".
                setTitle(titleYear, decadeStart + " – " + (decadeStart + 9), false);
            }
        }
        prevButton.setEnabled(calendarView.canShowPrevious());
        nextButton.setEnabled(calendarView.canShowNext());
        boolean selecting = calendarView.isSelectionMode();
        // This one count drives both the label and whether export and delete are enabled.
        int selectedDays = calendarView.getSelectedDays().length;
        selectButton.setActivated(selecting);
        selectButton.setText(selecting ? R.string.archive_select_cancel : R.string.archive_select);
        cancelSelectionOnBack.setEnabled(selecting);
        selectedCount.setVisibility(selecting ? View.VISIBLE : View.INVISIBLE);
        selectedCount.setText(getString(R.string.archive_selected_count, selectedDays));

        // getDialog is null before creation and getButton before showing, hence both checks.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button export = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button delete = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (export != null) {
                export.setEnabled(selectedDays > 0);
            }
            if (delete != null) {
                delete.setEnabled(selectedDays > 0);
            }
        }
    }

    /**
     * Clickable titles get the accent colour and a dropdown icon; passing 0 removes the drawable
     * from plain ones.
     */
    private void setTitle(TextView title, String text, boolean clickable) {
        title.setText(text);
        title.setClickable(clickable);
        title.setFocusable(clickable);
        title.setTextColor(ContextCompat.getColor(requireContext(),
                clickable ? R.color.app_accent : R.color.app_text_primary));
        title.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                clickable ? R.drawable.ic_calendar_dropdown : 0, 0);
    }

    /**
     * Closes the dialog even when nothing is selected, in which case nothing is sent.
     */
    private void exportSelected() {
        long[] selectedDays = calendarView.getSelectedDays();
        if (selectedDays.length > 0) {
            Intent intent = new Intent();
            intent.setAction(ACTION_EXPORT);
            intent.putExtra(DAYS_ARRAY, selectedDays);
            LocalBroadcastManager.getInstance(requireContext().getApplicationContext()).sendBroadcast(intent);
        }
        dismiss();
    }

    private void confirmDeleteSelected() {
        long[] selectedDays = calendarView.getSelectedDays();
        // With nothing selected, no prompt appears.
        if (selectedDays.length == 0) {
            return;
        }
        // The prompt holds the selection as it was when opened. It is kept in a field so
        // onDestroyView can close it.
        deleteConfirmation = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialog)
                .setMessage(getString(R.string.archive_delete_confirmation, selectedDays.length))
                .setPositiveButton(R.string.delete_graph, (dialog, which) -> {
                    Intent intent = new Intent();
                    intent.setAction(ACTION_DELETE);
                    intent.putExtra(DAYS_ARRAY, selectedDays);
                    LocalBroadcastManager.getInstance(requireContext().getApplicationContext()).sendBroadcast(intent);
                    dismiss();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * updateList runs before the array is read, so newly created days appear.
     */
    private void refreshDays() {
        ArchiveModel model = ArchiveModel.instance(requireContext().getApplicationContext());
        model.updateList();
        calendarView.setDays(model.getRecordsArray());
    }

    @Override
    public void onResume() {
        // Registration is paired with onPause. refreshDays here picks up files created while the
        // dialog was paused.
        super.onResume();
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(broadcastReceiver,
                new IntentFilter(ArchiveDatabase.ACTION_FILE_CREATED));
        refreshDays();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDestroyView() {
        // Closes a confirmation that is still open so it does not outlive the fragment's view.
        if (deleteConfirmation != null) {
            deleteConfirmation.dismiss();
            deleteConfirmation = null;
        }
        super.onDestroyView();
    }
}
