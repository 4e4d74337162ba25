/*
 * Shows one stored measurement in an AlertDialog with an editable comment. newInstance serialises
 * the entry to JSON in the fragment arguments, and onCreateDialog parses it back. The dialog then
 * fills a dose-rate header, units, errors and a labelled details block through
 * MeasureJournalFormat, using the default shared preferences. Save writes the trimmed comment back
 * through MeasureJournal by entry id. Delete only passes the id to a parent fragment that
 * implements Listener. Cancel just closes the dialog.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.mitavio.scid.R;

import org.json.JSONException;
import org.json.JSONObject;

import model.MeasureJournal;
import model.MeasureJournalEntry;

import utils.MyUtils;

/**
 * One journal entry in full. Save keeps the edited comment; Delete asks the parent fragment
 * (its Listener) to delete the entry.
 */
public class MeasureJournalEntryDialogFragment extends DialogFragment {

  /**
   * Implemented by the fragment that shows this dialog as a child. Only getParentFragment() is
   * checked, so an activity that implements this interface is never called.
   */
  public interface Listener {
    /**
     * Receives the id of the shown entry. Deleting it and refreshing any list is left to the
     * implementer.
     */
    void onJournalEntryDeleteRequested(long id);
  }

  /**
   * Argument key under which newInstance stores the entry's JSON text and from which
   * onCreateDialog reads it.
   */
  private static final String ARG_ENTRY = "entry";

  /** The entry travels as its journal JSON, so the dialog survives recreation. */
  public static MeasureJournalEntryDialogFragment newInstance(MeasureJournalEntry entry) {
    Bundle args = new Bundle();
    try {
      // The checked JSONException is rethrown unchecked, so callers need no try block; an entry
      // that cannot be serialised cannot be shown.
      args.putString(ARG_ENTRY, entry.toJson().toString());
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    MeasureJournalEntryDialogFragment fragment = new MeasureJournalEntryDialogFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Context context = requireContext();
    MeasureJournalEntry entry;
    try {
      // The text was written by newInstance, so a parse failure here is treated as a broken
      // fragment state rather than bad input.
      entry = MeasureJournalEntry.fromJson(new JSONObject(requireArguments().getString(ARG_ENTRY)));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    // The flag is read once and passed to doserate, units and absoluteError, so the value, its
    // unit label and its error always agree.
    boolean urh = MeasureJournalFormat.isUrh(sp);

    // Inflated with no parent because AlertDialog attaches the view itself through setView.
    View view = getLayoutInflater().inflate(R.layout.measure_journal_entry_dialog, null);
    ((TextView) view.findViewById(R.id.journal_entry_doserate)).setText(MeasureJournalFormat.doserate(entry.doserate, urh));
    ((TextView) view.findViewById(R.id.journal_entry_units)).setText(MeasureJournalFormat.units(context, urh));
    ((TextView) view.findViewById(R.id.journal_entry_error)).setText(MeasureJournalFormat.error(entry)
        + "  " + MeasureJournalFormat.absoluteError(entry, urh));
    ((TextView) view.findViewById(R.id.journal_entry_details)).setText(details(context, sp, entry));
    EditText comment = view.findViewById(R.id.journal_entry_comment);
    // Prefilled with the stored comment. Save reads this field as it stands, so saving without
    // edits writes back the same comment, trimmed.
    comment.setText(entry.comment);

    // Each button lambda captures the parsed entry and the comment field. MeasureJournal.instance
    // is looked up only when Save is pressed.
    return new AlertDialog.Builder(context)
        .setTitle(R.string.journal_entry_title)
        .setView(view)
        .setPositiveButton(R.string.journal_save, (DialogInterface d, int which) ->
            MeasureJournal.instance(context).setComment(entry.id, comment.getText().toString().trim()))
        .setNeutralButton(R.string.delete, (d, which) -> {
          // instanceof is false for a null parent, so a dialog shown straight from an activity
          // deletes nothing and simply closes.
          if (getParentFragment() instanceof Listener)
            ((Listener) getParentFragment()).onJournalEntryDeleteRequested(entry.id);
        })
        .setNegativeButton(R.string.cancel, null)
        .create();
  }

  /**
   * Builds one "label: value" line per fact. Start, end, duration, pulses, count rate, stop reason
   * and device name are always present. Address and firmware are added only when non-empty, which
   * requires both strings to be non-null. Temperature, pressure and location are added only when
   * their has-flags are set.
   */
  private static String details(Context context, SharedPreferences sp, MeasureJournalEntry e) {
    StringBuilder sb = new StringBuilder();
    line(sb, context, R.string.journal_start, MeasureJournalFormat.dateTime(context, e.startTime));
    line(sb, context, R.string.journal_end, MeasureJournalFormat.dateTime(context, e.endTime));
    line(sb, context, R.string.journal_duration, MeasureJournalFormat.duration(e.duration));
    line(sb, context, R.string.journal_pulses, Long.toString(e.pulses));
    line(sb, context, R.string.journal_count_rate, MeasureJournalFormat.countRate(sp, e));
    line(sb, context, R.string.journal_stop, MeasureJournalFormat.stopReason(context, e));
    line(sb, context, R.string.journal_device, MyUtils.getDeviceName(e.deviceType));
    if (!e.deviceAddress.isEmpty())
      line(sb, context, R.string.journal_address, e.deviceAddress);
    if (!e.firmware.isEmpty())
      line(sb, context, R.string.journal_firmware, e.firmware);
    if (e.hasTemperature)
      line(sb, context, R.string.temperature_full, MeasureJournalFormat.temperature(sp, e.temperature));
    if (e.hasPressure)
      line(sb, context, R.string.pressure_full, MeasureJournalFormat.pressure(context, e.pressure));
    if (e.hasLocation)
      line(sb, context, R.string.journal_location, MeasureJournalFormat.location(e, false));
    // trim removes the newline left by the last line call.
    return sb.toString().trim();
  }

  /**
   * Appends label, a colon and space, the value and a newline; for example, a pulses label with
   * 1234 becomes "<label>: 1234" followed by a newline.
   */
  private static void line(StringBuilder sb, Context context, int label, String value) {
    sb.append(context.getString(label)).append(": ").append(value).append('\n');
  }
}
