/*
 * Builds and runs the measurement journal page: it inflates the layout, restores filter criteria,
 * and keeps the loaded journal in `all` and the filtered subset in `shown`, which the adapter
 * reads. Every filter change (typing, date dialogs, reset, settings change) goes through
 * applyFilter, which rebuilds `shown` and then refreshes the list and counts. The host fragment
 * must forward onResume, onPause, onDestroyView, saveState and onSettingsChanged, and must pass
 * picked dates to onDatePicked. While the page is resumed, a local broadcast receiver reloads the
 * journal each time it changes.
 */
package ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitavio.scid.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import model.MeasureJournal;
import model.MeasureJournalEntry;

import utils.MyUtils;

/**
 * Measurement journal page: the entry list, its filter and the "journal changed" broadcast receiver.
 */
class MeasureJournalPage {

  /**
   * Package-visible so the host can pass a dialog's result back to onDatePicked with the tag that
   * identifies which bound it sets.
   */
  static final String DATE_FROM_DIALOG_TAG = "journal_date_from_dialog";
  static final String DATE_TO_DIALOG_TAG = "journal_date_to_dialog";

  private static final String ENTRY_DIALOG_TAG = "journal_entry_dialog";

  /**
   * Bundle keys; the doserate bounds and query are saved as raw field text, not parsed values.
   */
  private static final String STATE_DATE_FROM = "journal_date_from";
  private static final String STATE_DATE_TO = "journal_date_to";
  private static final String STATE_MIN = "journal_doserate_min";
  private static final String STATE_MAX = "journal_doserate_max";
  private static final String STATE_QUERY = "journal_query";
  private static final String STATE_EXPANDED = "journal_controls_expanded";

  private final Fragment fragment;
  private final Context context;
  private final SharedPreferences sp;
  private final View view;
  private final TextView countLabel;
  private final TextView emptyLabel;
  private final ImageButton filterButton;
  private final View controls;
  private final View summaryRow;
  private final TextView summaryText;
  private final EditText searchEdit;
  private final ImageButton searchClearButton;
  private final TextView dateFromView;
  private final TextView dateToView;
  private final TextView doserateLabel;
  private final EditText minEdit;
  private final EditText maxEdit;
  private final Adapter adapter = new Adapter();

  /**
   * Replaced as a whole by each load callback; `shown` is cleared and refilled in place because
   * the adapter reads it directly.
   */
  private List<MeasureJournalEntry> all = new ArrayList<>();
  private final List<MeasureJournalEntry> shown = new ArrayList<>();
  /**
   * Stays false until the first load callback, so the count label stays blank and no empty message
   * shows.
   */
  private boolean loaded;
  private boolean expanded;
  // Date range as day-start timestamps in the device time zone; -1 = bound is open
  private long dateFrom = -1;
  private long dateTo = -1;
  /**
   * Snapshot of display settings that onSettingsChanged compares with fresh values to decide
   * whether to redraw.
   */
  private boolean urh;
  private String temperatureUnits;
  private boolean showCpm;
  /**
   * Keeps register and unregister paired, since onDestroyView calls onPause again.
   */
  private boolean receiverRegistered;
  /**
   * Set when the view is torn down so a load callback arriving later leaves the views alone.
   */
  private boolean destroyed;

  // Journal changed - refresh the list
  private final BroadcastReceiver journalChangedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      MeasureJournalPage.this.reload();
    }
  };

  MeasureJournalPage(Fragment fragment, ViewGroup container, Bundle savedInstanceState) {
    this.fragment = fragment;
    context = fragment.requireContext();
    sp = PreferenceManager.getDefaultSharedPreferences(context);
    readDisplaySettings();

    // Not attached to the container; the host is expected to return getView() as its view.
    view = LayoutInflater.from(context).inflate(R.layout.measure_journal_page, container, false);
    // Lets hideKeyboard() move the focus off the filter inputs onto the page itself
    view.setFocusableInTouchMode(true);
    countLabel = view.findViewById(R.id.journal_count);
    emptyLabel = view.findViewById(R.id.journal_empty);
    filterButton = view.findViewById(R.id.journal_filter_button);
    controls = view.findViewById(R.id.journal_controls);
    summaryRow = view.findViewById(R.id.journal_filter_summary);
    summaryText = view.findViewById(R.id.journal_filter_summary_text);
    searchEdit = view.findViewById(R.id.journal_search);
    searchClearButton = view.findViewById(R.id.journal_search_clear);
    dateFromView = view.findViewById(R.id.journal_date_from);
    dateToView = view.findViewById(R.id.journal_date_to);
    doserateLabel = view.findViewById(R.id.journal_doserate_label);
    minEdit = view.findViewById(R.id.journal_doserate_min);
    maxEdit = view.findViewById(R.id.journal_doserate_max);

    RecyclerView list = view.findViewById(R.id.journal_list);
    list.setLayoutManager(new LinearLayoutManager(context));
    list.setAdapter(adapter);

    // Restored before the text watchers are added, so no filter pass runs yet; `all` is still
    // empty until onResume loads it.
    if (savedInstanceState != null) {
      dateFrom = savedInstanceState.getLong(STATE_DATE_FROM, -1);
      dateTo = savedInstanceState.getLong(STATE_DATE_TO, -1);
      minEdit.setText(savedInstanceState.getString(STATE_MIN, ""));
      maxEdit.setText(savedInstanceState.getString(STATE_MAX, ""));
      searchEdit.setText(savedInstanceState.getString(STATE_QUERY, ""));
      expanded = savedInstanceState.getBoolean(STATE_EXPANDED, false);
    }

    filterButton.setOnClickListener(v -> setExpanded(!expanded));
    // A collapsed filter keeps its criteria applied; tapping the summary opens it for editing
    summaryRow.setOnClickListener(v -> setExpanded(true));
    view.findViewById(R.id.journal_filter_summary_clear).setOnClickListener(v -> resetFilter());
    searchClearButton.setOnClickListener(v -> searchEdit.setText(""));
    // The current bound is passed in; -1 makes showDatePicker choose a starting date.
    dateFromView.setOnClickListener(v -> showDatePicker(DATE_FROM_DIALOG_TAG, dateFrom));
    dateToView.setOnClickListener(v -> showDatePicker(DATE_TO_DIALOG_TAG, dateTo));
    view.findViewById(R.id.journal_reset_filter).setOnClickListener(v -> resetFilter());

    // Any edit of the search or doserate fields reruns the whole filter.
    TextWatcher filterWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        MeasureJournalPage.this.applyFilter();
      }
    };
    searchEdit.addTextChangedListener(filterWatcher);
    minEdit.addTextChangedListener(filterWatcher);
    maxEdit.addTextChangedListener(filterWatcher);
    // The filter is applied while typing; Search/Done on the keyboard only hides it
    TextView.OnEditorActionListener doneListener = (v, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
        hideKeyboard();
        return true;
      }
      return false;
    };
    // Attached to the search and max fields only.
    searchEdit.setOnEditorActionListener(doneListener);
    maxEdit.setOnEditorActionListener(doneListener);

    // Applies the restored expanded state to the controls and summary row; with nothing focused,
    // hideKeyboard returns at once.
    setExpanded(expanded);
    updateList();
  }

  View getView() {
    return view;
  }

  /**
   * Registers before loading so a change broadcast during the load triggers another reload;
   * reloading on every resume also picks up changes made while paused.
   */
  void onResume() {
    if (!receiverRegistered) {
      LocalBroadcastManager.getInstance(context)
          .registerReceiver(journalChangedReceiver, new IntentFilter(MeasureJournal.ACTION_CHANGED));
      receiverRegistered = true;
    }
    reload();
  }

  void onPause() {
    if (receiverRegistered) {
      LocalBroadcastManager.getInstance(context).unregisterReceiver(journalChangedReceiver);
      receiverRegistered = false;
    }
  }

  /**
   * destroyed is set before unregistering so a load still in flight is dropped when it completes.
   */
  void onDestroyView() {
    destroyed = true;
    onPause();
  }

  void saveState(Bundle outState) {
    outState.putLong(STATE_DATE_FROM, dateFrom);
    outState.putLong(STATE_DATE_TO, dateTo);
    outState.putString(STATE_MIN, minEdit.getText().toString());
    outState.putString(STATE_MAX, maxEdit.getText().toString());
    outState.putString(STATE_QUERY, searchEdit.getText().toString());
    outState.putBoolean(STATE_EXPANDED, expanded);
  }

  /**
   * Redraws only when the units, temperature units or CPM flag changed; the typed doserate bounds
   * are kept as typed, so after a unit switch they are compared in the new unit.
   */
  void onSettingsChanged() {
    boolean oldUrh = urh;
    String oldTemperatureUnits = temperatureUnits;
    boolean oldShowCpm = showCpm;
    readDisplaySettings();
    if (oldUrh != urh || !TextUtils.equals(oldTemperatureUnits, temperatureUnits) || oldShowCpm != showCpm) {
      updateFilterViews();
      applyFilter();
    }
  }

  /**
   * Date picked in one of the filter dialogs; day start in the device time zone.
   * An inverted range is fixed by pulling the other bound over.
   */
  void onDatePicked(String tag, long dayStart) {
    // Example: dateTo is the 10th and the 12th is picked as start, so dateTo moves to the 12th as
    // well; an unknown tag returns without filtering.
    if (DATE_FROM_DIALOG_TAG.equals(tag)) {
      dateFrom = dayStart;
      if (dateFrom >= 0 && dateTo >= 0 && dateTo < dateFrom) {
        dateTo = dateFrom;
      }
    } else if (DATE_TO_DIALOG_TAG.equals(tag)) {
      dateTo = dayStart;
      if (dateFrom >= 0 && dateTo >= 0 && dateFrom > dateTo) {
        dateFrom = dateTo;
      }
    } else {
      return;
    }
    applyFilter();
  }

  /**
   * Hides the IME and returns focus to the page.
   */
  void hideKeyboard() {
    // With no focused view there is no keyboard window to close.
    View focused = view.findFocus();
    if (focused == null) {
      return;
    }
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }
    // The root can take focus only because the constructor made it focusable in touch mode.
    view.requestFocus();
  }

  /**
   * Collapsing hides the keyboard before the controls become GONE.
   */
  private void setExpanded(boolean value) {
    if (!value) {
      // The controls collapse - don't leave the keyboard on top of the list
      hideKeyboard();
    }
    expanded = value;
    controls.setVisibility(value ? View.VISIBLE : View.GONE);
    filterButton.setImageResource(value ? R.drawable.ic_expand_less_24 : R.drawable.ic_journal_filter);
    filterButton.setContentDescription(context.getString(value ? R.string.journal_filter_hide
        : R.string.journal_filter_show));
    // The summary row hides while editing - and shows again once collapsed
    updateFilterViews();
  }

  /**
   * Date bounds are cleared first so the filter passes that the text watchers trigger already see
   * an open range; the final applyFilter rebuilds the list with every criterion cleared.
   */
  private void resetFilter() {
    dateFrom = -1;
    dateTo = -1;
    minEdit.setText("");
    maxEdit.setText("");
    searchEdit.setText("");
    hideKeyboard();
    applyFilter();
  }

  private void readDisplaySettings() {
    urh = MeasureJournalFormat.isUrh(sp);
    temperatureUnits = sp.getString("temp_units", "c");
    showCpm = sp.getBoolean("show_cpm", true);
  }

  /**
   * Loading is asynchronous; the callback may run after the view is gone, which the destroyed
   * check handles.
   */
  private void reload() {
    MeasureJournal.instance(context).load(entries -> {
      if (destroyed) {
        return;
      }
      all = entries;
      loaded = true;
      applyFilter();
    });
  }

  private void showDatePicker(String tag, long current) {
    FragmentManager fm = fragment.getChildFragmentManager();
    // Skips the dialog after state is saved, because showing it then would throw, and skips it
    // when a dialog with that tag is already open, such as after a double tap.
    if (fm.isStateSaved() || fm.findFragmentByTag(tag) != null) {
      return;
    }
    long initial = current;
    if (initial < 0) {
      // No bound set yet - open the calendar at the journal's last or first entry
      if (all.isEmpty()) {
        initial = System.currentTimeMillis();
      } else {
        // The start dialog opens at the entry at the end of `all`, and the end dialog at the entry
        // at its start.
        boolean from = DATE_FROM_DIALOG_TAG.equals(tag);
        initial = all.get(from ? all.size() - 1 : 0).startTime;
      }
    }
    JournalDatePickerDialogFragment.newInstance(initial).show(fm, tag);
  }

  private void showEntry(MeasureJournalEntry entry) {
    FragmentManager fm = fragment.getChildFragmentManager();
    if (fm.isStateSaved() || fm.findFragmentByTag(ENTRY_DIALOG_TAG) != null) {
      return;
    }
    hideKeyboard();
    MeasureJournalEntryDialogFragment.newInstance(entry).show(fm, ENTRY_DIALOG_TAG);
  }

  /**
   * Entries are kept only if they pass every active criterion; a blank or unparseable doserate
   * field adds no bound.
   */
  private void applyFilter() {
    updateFilterViews();

    Double minValue = parseDoserate(minEdit);
    Double maxValue = parseDoserate(maxEdit);
    // Whitespace-separated, any order - "cs cobalt" matches "Cobalt (Cs-60) test"
    String[] queryWords = searchEdit.getText().toString().trim().toLowerCase(Locale.ROOT).split("\\s+");
    // The end bound is a day start, so it is turned into the next day's start to include the whole
    // day: picking the 10th keeps entries up to 23:59:59 on the 10th.
    long toExclusive = dateTo >= 0 ? nextDay(dateTo) : -1;

    shown.clear();
    for (MeasureJournalEntry entry : all) {
      if (dateFrom >= 0 && entry.startTime < dateFrom) {
        continue;
      }
      if (toExclusive >= 0 && entry.startTime >= toExclusive) {
        continue;
      }
      if (minValue != null || maxValue != null) {
        // Compared after display rounding: without urh, raw 0.12346 shows as 0.1235 and still
        // passes a max of 0.1235.
        double shownDose = MeasureJournalFormat.shownDoserate(entry.doserate, urh);
        if (minValue != null && shownDose < minValue) {
          continue;
        }
        if (maxValue != null && shownDose > maxValue) {
          continue;
        }
      }
      if (!matches(entry.comment, queryWords)) {
        continue;
      }
      shown.add(entry);
    }
    updateList();
  }

  /**
   * Every non-empty word must occur somewhere in the lower-cased comment; a null comment matches
   * only a query with no words.
   */
  private static boolean matches(String comment, String[] words) {
    String haystack = comment == null ? "" : comment.toLowerCase(Locale.ROOT);
    for (String word : words) {
      if (!word.isEmpty() && !haystack.contains(word)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Accepts a comma as the decimal separator, so "0,5" gives 0.5; blank or unparseable text
   * returns null, which every caller treats as no bound.
   */
  private static Double parseDoserate(EditText edit) {
    String s = edit.getText().toString().trim().replace(',', '.');
    if (s.isEmpty()) {
      return null;
    }
    try {
      return Double.parseDouble(s);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Adds one calendar day in the default time zone instead of 24 hours, so a 23- or 25-hour day
   * still ends at the next day start.
   */
  private static long nextDay(long dayStart) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(dayStart);
    c.add(Calendar.DAY_OF_MONTH, 1);
    return c.getTimeInMillis();
  }

  /**
   * Uses the same parsing as applyFilter, so text that does not parse does not mark the filter
   * active.
   */
  private boolean isFilterActive() {
    return dateFrom >= 0 || dateTo >= 0
        || parseDoserate(minEdit) != null || parseDoserate(maxEdit) != null
        || !searchEdit.getText().toString().trim().isEmpty();
  }

  /** Criteria summary shown instead of the controls while the filter is collapsed. */
  private String filterSummary() {
    // Example output: "≥ 0.1" for a min alone, "0.1–0.3" for both bounds, plus the unit; numbers
    // show as typed (trimmed), commas included, and the parts are joined with " · ".
    List<String> parts = new ArrayList<>();
    if (dateFrom >= 0 && dateTo >= 0) {
      parts.add(MeasureJournalFormat.date(context, dateFrom) + " \u2013 " + MeasureJournalFormat.date(context, dateTo));
    } else if (dateFrom >= 0) {
      parts.add(context.getString(R.string.journal_date_from) + " " + MeasureJournalFormat.date(context, dateFrom));
    } else if (dateTo >= 0) {
      parts.add(context.getString(R.string.journal_date_to) + " " + MeasureJournalFormat.date(context, dateTo));
    }
    String min = parseDoserate(minEdit) != null ? minEdit.getText().toString().trim() : null;
    String max = parseDoserate(maxEdit) != null ? maxEdit.getText().toString().trim() : null;
    if (min != null || max != null) {
      String range =
          min != null && max != null ? min + "\u2013" + max : min != null ? "\u2265 " + min : "\u2264 " + max;
      parts.add(context.getString(R.string.journal_doserate_short) + " " + range + " "
          + MeasureJournalFormat.units(context, urh));
    }
    String query = searchEdit.getText().toString().trim();
    if (!query.isEmpty()) {
      parts.add(context.getString(R.string.journal_query_quoted, query));
    }
    return TextUtils.join(" \u00b7 ", parts);
  }

  /**
   * Runs on every filter pass and on expand or collapse; the summary is built only when it will be
   * visible.
   */
  private void updateFilterViews() {
    dateFromView.setText(dateFrom >= 0 ? MeasureJournalFormat.date(context, dateFrom) : "");
    dateToView.setText(dateTo >= 0 ? MeasureJournalFormat.date(context, dateTo) : "");
    doserateLabel.setText(context.getString(R.string.journal_doserate_filter,
        MeasureJournalFormat.units(context, urh)));
    searchClearButton.setVisibility(searchEdit.getText().length() > 0 ? View.VISIBLE : View.GONE);
    // The funnel takes the accent color while any criterion is applied and the controls are collapsed
    boolean active = isFilterActive();
    filterButton.setColorFilter(ContextCompat.getColor(context,
        active && !expanded ? R.color.app_accent : R.color.app_icon_tint));
    boolean showSummary = active && !expanded;
    if (showSummary) {
      summaryText.setText(filterSummary());
    }
    summaryRow.setVisibility(showSummary ? View.VISIBLE : View.GONE);
  }

  /**
   * A full rebind after each filter pass; shown.size() and all.size() fill the "filtered of total"
   * string.
   */
  private void updateList() {
    adapter.notifyDataSetChanged();
    boolean filterActive = isFilterActive();
    if (!loaded) {
      // Counts are not reported until the load is done - do not flash intermediate values
      countLabel.setText("");
    } else if (filterActive) {
      countLabel.setText(context.getString(R.string.journal_count_filtered, shown.size(), all.size()));
    } else {
      countLabel.setText(String.valueOf(all.size()));
    }
    if (loaded && shown.isEmpty()) {
      // Nothing recorded yet vs. nothing matches the filter - different messages
      emptyLabel.setText(all.isEmpty() ? R.string.journal_empty : R.string.journal_empty_filtered);
      emptyLabel.setVisibility(View.VISIBLE);
    } else {
      emptyLabel.setVisibility(View.GONE);
    }
  }

  /**
   * Reads `shown` directly, so every change to that list must be followed by notifyDataSetChanged,
   * which updateList does.
   */
  private class Adapter extends RecyclerView.Adapter<Holder> {
    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      return new Holder(LayoutInflater.from(parent.getContext())
          .inflate(R.layout.measure_journal_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
      holder.bind(shown.get(position));
    }

    @Override
    public int getItemCount() {
      return shown.size();
    }
  }

  /**
   * Keeps the bound entry for the click handler; it is null until the first bind.
   */
  private class Holder extends RecyclerView.ViewHolder {
    private final TextView date;
    private final TextView duration;
    private final TextView doserate;
    private final TextView units;
    private final TextView error;
    private final TextView details;
    private final TextView device;
    private final TextView comment;
    private MeasureJournalEntry entry;

    Holder(@NonNull View v) {
      super(v);
      date = v.findViewById(R.id.journal_item_date);
      duration = v.findViewById(R.id.journal_item_duration);
      doserate = v.findViewById(R.id.journal_item_doserate);
      units = v.findViewById(R.id.journal_item_units);
      error = v.findViewById(R.id.journal_item_error);
      details = v.findViewById(R.id.journal_item_details);
      device = v.findViewById(R.id.journal_item_device);
      comment = v.findViewById(R.id.journal_item_comment);
      v.setOnClickListener(view -> {
        if (entry != null) {
          showEntry(entry);
        }
      });
    }

    /**
     * Uses the page's cached urh flag, so unit changes appear only after onSettingsChanged
     * triggers a rebind.
     */
    void bind(MeasureJournalEntry e) {
      entry = e;
      date.setText(MeasureJournalFormat.dateTime(context, e.startTime));
      duration.setText(MeasureJournalFormat.duration(e.duration));
      doserate.setText(MeasureJournalFormat.doserate(e.doserate, urh));
      doserate.setTextColor(ContextCompat.getColor(context, e.alarm ? R.color.red_500 : R.color.app_accent));
      units.setText(MeasureJournalFormat.units(context, urh));
      error.setText(MeasureJournalFormat.error(e));
      details.setText(context.getString(R.string.journal_pulses_short, e.pulses) + " \u00b7 "
          + MeasureJournalFormat.countRate(sp, e) + " \u00b7 " + MeasureJournalFormat.stopReason(context, e));

      StringBuilder sb = new StringBuilder(MyUtils.getDeviceName(e.deviceType));
      // An empty device address adds no separator.
      if (!e.deviceAddress.isEmpty()) {
        sb.append(" \u00b7 ").append(e.deviceAddress);
      }
      if (e.hasTemperature) {
        sb.append(" \u00b7 ").append(MeasureJournalFormat.temperature(sp, e.temperature));
      }
      if (e.hasLocation) {
        sb.append(" \u00b7 ").append(MeasureJournalFormat.location(e, true));
      }
      device.setText(sb);

      // An empty comment shows the add-comment prompt in hint color and italics; the typeface is
      // reset in both branches because holders are reused across rows.
      if (e.comment.isEmpty()) {
        comment.setText(R.string.journal_add_comment);
        comment.setTextColor(ContextCompat.getColor(context, R.color.app_text_hint));
        comment.setTypeface(null, Typeface.ITALIC);
      } else {
        comment.setText(e.comment);
        comment.setTextColor(ContextCompat.getColor(context, R.color.app_text_primary));
        comment.setTypeface(null, Typeface.NORMAL);
      }
    }
  }
}
