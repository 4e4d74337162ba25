/*
 * Draws a paged calendar and handles touch on it, with three granularities: a month of days in a
 * 7x6 grid under a weekday header, a year of months in a 4x3 grid, and a decade of years in a 4x3
 * grid. setDays takes the days that have data as UTC-midnight keys and derives the month and year
 * key sets from them; each cell is then drawn framed, filled, highlighted or dimmed from those
 * sets, the selection, the opened day and today. Touches go through the GestureDetector to cellAt,
 * then to onCellTapped or onCellLongPressed, which drill down, report a picked day to the
 * Listener, or toggle the selection. Page changes made by the view go through setPage, which
 * clears the selection when the mode changes, recomputes the day-grid geometry, redraws and
 * notifies. The single Calendar field is shared scratch, so each method that reads it sets it
 * first.
 */
package archive;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.content.ContextCompat;

import com.mitavio.scid.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import utils.MyUtils;

/**
 * Hand-drawn calendar used by the archive.
 * <p>
 * Everything is computed in UTC, so days can be matched with plain integer
 * arithmetic.
 * <p>
 * The view pages by day within a month, by month within a year, and by year
 * within a decade.
 */
public class ArchiveCalendarView extends View {

    /** Page granularity. */
    public static final int MODE_DAYS = 0;
    /**
     * keyHasData, pageIndex, cellKey, cellOutside and cellLabel treat any value other than these
     * three as MODE_DAYS.
     */
    public static final int MODE_MONTHS = 1;
    public static final int MODE_YEARS = 2;

    /** Month and year pages are a fixed 4x3 grid. */
    private static final int GRID_ROWS = 4;
    /**
     * Twelve cells: months 0 to 11 on a month page; on a year page, the ten decade years plus one
     * neighbouring year on each side.
     */
    private static final int GRID_COLS = 3;
    private static final int DAY_COLS = 7;
    /**
     * Six rows always hold a month: at most 6 leading cells plus 31 days is 37 cells, fewer than
     * 42.
     */
    private static final int DAY_ROWS = 6;

    /**
     * saveState and restoreState must use the same keys.
     */
    private static final String STATE_MODE = "calendar_mode";
    private static final String STATE_YEAR = "calendar_year";
    private static final String STATE_MONTH = "calendar_month";
    private static final String STATE_SELECTION_MODE = "calendar_selection_mode";
    private static final String STATE_SELECTION = "calendar_selection";

    /** Day keys are UTC midnights in millis; month keys are 12 * year + month. */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /** Callbacks for code outside the view. */
    public interface Listener {
        /** Page, selection or data changed. */
        void onStateChanged();

        /** One day was picked outside selection mode. */
        void onDayPicked(long dayKey);
    }

    /**
     * May be null; every callback goes through a null check.
     */
    private Listener listener;

    // Keys that have data, one set per page granularity.
    private final Set<Long> days = new HashSet<>();
    /**
     * Rebuilt from the day keys on each setDays call, so all three sets always describe the same
     * data.
     */
    private final Set<Integer> months = new HashSet<>();
    private final Set<Integer> years = new HashSet<>();

    // Selected keys, in the current mode's units.
    private final Set<Long> selection = new HashSet<>();
    /**
     * The selection only counts while this is true; getSelectedDays returns nothing otherwise.
     */
    private boolean selectionMode;

    /**
     * month is 0-based as in Calendar.MONTH, and month and year pages keep it so drilling back
     * down returns to it.
     */
    private int mode = MODE_DAYS;
    private int year;
    private int month;

    /** 42 day cells drawn for the page; pageFirstDay is the UTC midnight of the first one. */
    private long pageFirstDay;
    /** Column of the first of the month in the day grid. */
    private int pageOffset;
    /**
     * Cells pageOffset to pageOffset + pageDaysInMonth - 1 belong to the month; the rest are
     * outside.
     */
    private int pageDaysInMonth;

    /** The opened day, drawn with a thicker frame. */
    private long openedDay = -1;

    /**
     * Set to UTC so a day key's fields read back as the same calendar date that built it.
     */
    private final Calendar calendar = Calendar.getInstance(UTC);
    /**
     * Stored in column order, already rotated to the locale's first weekday.
     */
    private final String[] weekdayNames = new String[7];
    private final String[] monthNames = new String[12];

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private final int colorText;
    private final int colorTextNoData;
    private final int colorTextEmptyPeriod;
    private final int colorTextOutside;
    private final int colorWeekday;
    private final int colorAccent;
    private final int colorOnAccent;

    private final float density;
    private final float weekdayRowHeight;
    private final float cellInset;
    private final float cornerRadius;
    private final float thinStroke;
    private final float thickStroke;
    private final float dayTextSize;
    private final float weekdayTextSize;

    private final int firstDayOfWeek;
    private final int minFlingVelocity;
    private final int touchSlop;
    private final float maxGridMarkerHeight;
    /**
     * Recomputed in onSizeChanged so the longest month name fits a grid cell.
     */
    private float gridTextSize;
    /**
     * Only a starting value; onMeasure replaces it from the width.
     */
    private float dayRowHeight;

    /**
     * -1 means no cell is highlighted.
     */
    private int pressedCell = -1;

    private final GestureDetector gestureDetector;

    private final GestureDetector.SimpleOnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Highlight the interactive cell under the finger.
                    int cell = cellAt(e.getX(), e.getY());
                    // Returning true lets the detector keep receiving the rest of the gesture, so
                    // taps, flings and long presses reach this listener.
                    pressedCell = isInteractive(cell) ? cell : -1;
                    invalidate();
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    int cell = cellAt(e.getX(), e.getY());
                    pressedCell = -1;
                    invalidate();
                    // performClick() keeps accessibility informed.
                    performClick();
                    // onCellTapped makes its own checks, so taps on empty or outside cells do
                    // nothing.
                    onCellTapped(cell);
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    pressedCell = -1;
                    invalidate();
                    // Uses the finger position when the long press fires.
                    onCellLongPressed(cellAt(e.getX(), e.getY()));
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dX, float dY) {
                    // Dragging away from the cell cancels the press, like a button.
                    if (pressedCell != -1) {
                        pressedCell = -1;
                        invalidate();
                    }
                    // Not consuming the scroll leaves the gesture open for onFling.
                    return false;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // The platform can pass a null first event; no distance can be measured
                    // without it.
                    if (e1 == null) return false;
                    float dX = e2.getX() - e1.getX();
                    float dY = e2.getY() - e1.getY();
                    // Only mostly horizontal swipes page: dX must beat dY, the travel must pass
                    // twice the touch slop, and the speed must pass the minimum fling velocity.
                    // With a slop of 8 px, a swipe of -150 px across and 20 px down passes the
                    // first two checks.
                    if (Math.abs(dX) <= Math.abs(dY)) return false;
                    if (Math.abs(dX) <= 2 * touchSlop) return false;
                    if (Math.abs(velocityX) <= minFlingVelocity) return false;
                    // A leftward swipe shows the following page, a rightward one the preceding
                    // page.
                    if (dX < 0) {
                        showNext();
                    } else {
                        showPrevious();
                    }
                    return true;
                }
            };

    public ArchiveCalendarView(Context context) {
        this(context, null);
    }

    public ArchiveCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources resources = getResources();
        density = resources.getDisplayMetrics().density;
        // Sizes in dp are scaled by density; text sizes use sp so they follow the user's font
        // scale.
        weekdayRowHeight = 28 * density;
        cellInset = 3 * density;
        cornerRadius = 4 * density;
        thinStroke = 1.2f * density;
        thickStroke = 2.8f * density;
        dayTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15,
                resources.getDisplayMetrics());
        weekdayTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                resources.getDisplayMetrics());

        maxGridMarkerHeight = 44 * density;
        // gridTextSize starts at the day size until onSizeChanged measures the month names.
        dayRowHeight = 40 * density;
        gridTextSize = dayTextSize;

        colorText = ContextCompat.getColor(context, R.color.app_text_primary);
        colorTextNoData = ContextCompat.getColor(context, R.color.app_text_secondary);
        colorTextEmptyPeriod = ContextCompat.getColor(context, R.color.app_text_hint);
        // Keeps the hint colour's RGB and forces its alpha byte to 0x80, about half opacity.
        colorTextOutside = 0x80000000 | (ContextCompat.getColor(context, R.color.app_text_hint) & 0x00FFFFFF);
        colorWeekday = ContextCompat.getColor(context, R.color.app_text_tertiary);
        colorAccent = ContextCompat.getColor(context, R.color.app_accent);
        colorOnAccent = ContextCompat.getColor(context, R.color.app_on_accent_fill);

        textPaint.setTextAlign(Paint.Align.CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(colorAccent);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(ContextCompat.getColor(context, R.color.app_accent_fill));
        pressedPaint.setStyle(Paint.Style.FILL);
        pressedPaint.setColor(ContextCompat.getColor(context, R.color.app_pressed));

        Locale locale = MyUtils.getLocale(context);
        // A Calendar weekday constant from 1 (Sunday) to 7 (Saturday).
        firstDayOfWeek = Calendar.getInstance(locale).getFirstDayOfWeek();

        String[] shortWeekdays = DateFormatSymbols.getInstance(locale).getShortWeekdays();
        // Rotate the weekday header to the locale's first day of the week, so
        // drawWeekdays only has to index in column order.
        for (int i = 0; i < 7; i++) {
            // Maps column i to a weekday from 1 to 7; with Monday (2) first, i = 0 gives 2 and i =
            // 6 gives ((1 + 6) % 7) + 1 = 1, Sunday. getShortWeekdays is indexed 1 to 7.
            int weekday = ((firstDayOfWeek - 1 + i) % 7) + 1;
            weekdayNames[i] = capitalize(shortWeekdays[weekday], locale);
        }

        // "LLLL" gives the full stand-alone month name, used as a title rather than inside a date.
        SimpleDateFormat monthFormat = new SimpleDateFormat("LLLL", locale);
        monthFormat.setTimeZone(UTC);
        for (int m = 0; m < 12; m++) {
            // Clearing drops leftover time fields so the formatted instant is exactly the first of
            // month m.
            calendar.clear();
            calendar.set(2000, m, 1);
            monthNames[m] = capitalize(monthFormat.format(calendar.getTime()), locale);
        }

        ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        touchSlop = configuration.getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, gestureListener);

        // Opens on the month that contains today.
        calendar.setTimeInMillis(todayKey());
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        // Computes the day-grid geometry before the first draw.
        updatePage();
    }

    private static String capitalize(String value, Locale locale) {
        // Null or empty names come back as "", so drawing never sees null.
        if (value == null || value.isEmpty()) return "";
        return value.substring(0, 1).toUpperCase(locale) + value.substring(1);
    }

    /** Today's local date as a UTC midnight, so it lines up with day keys. */
    private static long todayKey() {
        // Shifts now by the zone's raw offset, then truncates to a whole day; with an offset of +2
        // h and 23:00 UTC, the shifted time is 01:00 on the next day, which gives that next day's
        // UTC midnight.
        long shifted = System.currentTimeMillis() + TimeZone.getDefault().getRawOffset();
        return shifted - shifted % DateUtils.DAY_IN_MILLIS;
    }

    private static int floorMod(int value, int modulus) {
        // Unlike %, the result is never negative for a positive modulus: floorMod(-3, 10) = (-3 +
        // 10) % 10 = 7.
        return ((value % modulus) + modulus) % modulus;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void notifyStateChanged() {
        if (listener != null) {
            listener.onStateChanged();
        }
    }

    /** The days that have data, as UTC midnights, in any order. */
    public void setDays(long[] dayKeys) {
        // Replaces the data rather than adding to it.
        days.clear();
        months.clear();
        years.clear();
        for (long day : dayKeys) {
            days.add(day);
            calendar.setTimeInMillis(day);
            // Derives the month and year keys from the same UTC fields the day grid uses.
            months.add(monthKey(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)));
            years.add(calendar.get(Calendar.YEAR));
        }

        // Drop selected keys that no longer have data.
        Iterator<Long> iterator = selection.iterator();
        while (iterator.hasNext()) {
            if (!keyHasData(iterator.next())) {
                iterator.remove();
            }
        }

        invalidate();
        // Listeners learn about the change even when the selection did not change.
        notifyStateChanged();
    }

    /** Whether any day has data. */
    public boolean hasDays() {
        return !days.isEmpty();
    }

    public long getLatestDay() {
        // Returns -1 when there are no days.
        long latest = -1;
        for (long day : days) {
            if (day > latest) {
                latest = day;
            }
        }
        return latest;
    }

    /** Marks the opened day, given as a UTC midnight in millis. */
    public void setOpenedDay(long dayKey) {
        // Values of 0 or less mean no opened day; cellIsOpened checks for them.
        openedDay = dayKey;
        invalidate();
    }

    private static int monthKey(int year, int month) {
        // Consecutive months differ by one even across a year boundary: December of year y is 12y
        // + 11 and January of y + 1 is 12y + 12.
        return year * 12 + month;
    }

    private boolean keyHasData(long key) {
        switch (mode) {
            case MODE_MONTHS:
                // The cast is needed because these sets hold Integer, and a boxed Long never
                // equals an Integer in contains.
                return months.contains((int) key);
            case MODE_YEARS:
                return years.contains((int) key);
            case MODE_DAYS:
            default:
                return days.contains(key);
        }
    }

    public int getMode() {
        return mode;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    /** First year of the decade containing the current year. */
    public int getDecadeStart() {
        // floorMod keeps negative years in the decade below: -3 gives -3 - 7 = -10.
        return year - floorMod(year, 10);
    }

    /** The localised, capitalised month name, for titles. */
    public String getMonthName(int monthOfYear) {
        // monthOfYear must be 0 to 11, or the array index throws.
        return monthNames[monthOfYear];
    }

    /** Opens the month grid for the month containing {@code dayKey}. */
    public void showMonthOf(long dayKey) {
        calendar.setTimeInMillis(dayKey);
        showDays(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
    }

    public void showDays(int year, int month) {
        setPage(MODE_DAYS, year, month);
    }

    public void showMonths(int year) {
        // Keeps the current month so tapping a month later still has one to fall back on.
        setPage(MODE_MONTHS, year, month);
    }

    public void showYears(int year) {
        setPage(MODE_YEARS, year, month);
    }

    public void showNext() {
        flip(1);
    }

    public void showPrevious() {
        flip(-1);
    }

    /** Backward paging stops at the page of the earliest day with data. */
    public boolean canShowPrevious() {
        // Compares page indexes in the current mode's units, so the limit is the page that
        // contains the earliest day.
        return pageIndex(year, month) > pageIndexOf(getEarliestDay());
    }

    /** Forward paging stops at the page of the newest day with data, or today if later. */
    public boolean canShowNext() {
        // Letting today extend the limit keeps the current page reachable even with no recent
        // data.
        return pageIndex(year, month) < pageIndexOf(Math.max(getLatestDay(), todayKey()));
    }

    private long getEarliestDay() {
        long earliest = Long.MAX_VALUE;
        for (long day : days) {
            if (day < earliest) {
                earliest = day;
            }
        }
        // No days at all: page bounds degrade to today rather than Long.MAX_VALUE.
        return earliest == Long.MAX_VALUE ? todayKey() : earliest;
    }

    private int pageIndex(int year, int month) {
        switch (mode) {
            case MODE_YEARS:
                // On year pages the index is the decade start, so every year in one decade shares
                // a page.
                return year - floorMod(year, 10);
            case MODE_MONTHS:
                return year;
            case MODE_DAYS:
            default:
                return monthKey(year, month);
        }
    }

    private int pageIndexOf(long dayKey) {
        calendar.setTimeInMillis(dayKey);
        return pageIndex(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
    }

    private void flip(int offset) {
        // The bounds are checked before any page change, so a swipe past a limit is ignored.
        if (offset < 0 ? !canShowPrevious() : !canShowNext()) return;
        switch (mode) {
            case MODE_MONTHS:
                setPage(MODE_MONTHS, year + offset, month);
                break;
            case MODE_YEARS:
                // Year pages step by a whole decade.
                setPage(MODE_YEARS, year + offset * 10, month);
                break;
            case MODE_DAYS: {
                int total = month + offset;
                // Carries month overflow into the year: month 11 + 1 = 12 gives year + 1 and month
                // 0; month 0 - 1 = -1 gives year - 1 and floorMod(-1, 12) = 11.
                setPage(MODE_DAYS, year + (total < 0 ? -1 : total / 12), floorMod(total, 12));
                break;
            }
            default:
                break;
        }
    }

    private void setPage(int newMode, int newYear, int newMonth) {
        // Selection keys change units with the mode.
        if (newMode != mode) {
            selection.clear();
        }
        // The pressed highlight is dropped because the cell under the finger now stands for
        // something else.
        mode = newMode;
        year = newYear;
        month = newMonth;
        pressedCell = -1;
        // Geometry must be recomputed before invalidate so the next onDraw uses the new month.
        updatePage();
        invalidate();
        notifyStateChanged();
    }

    private void updatePage() {
        // clear() resets the time fields, so the result is exactly midnight.
        calendar.clear();
        calendar.set(year, month, 1);
        // UTC midnight of the first of the month.
        long monthStart = calendar.getTimeInMillis();

        // Counts the first's distance from the locale's first weekday: a Wednesday (4) first with
        // Monday (2) first gives offset 2, so cells 0 and 1 show the previous month.
        pageOffset = floorMod(calendar.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek, 7);
        pageDaysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // pageFirstDay can lie in the previous month; day keys of later cells are whole days from
        // it.
        pageFirstDay = monthStart - pageOffset * DateUtils.DAY_IN_MILLIS;
    }

    // Selection

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean enabled) {
        // Repeated calls with the same value keep the selection and send no notification.
        if (selectionMode == enabled) return;
        selectionMode = enabled;
        // The selection is cleared both when entering and when leaving selection mode.
        selection.clear();
        invalidate();
        notifyStateChanged();
    }

    /** The days covered by the selection, newest first. */
    public long[] getSelectedDays() {
        List<Long> result = new ArrayList<>();
        if (selectionMode && !selection.isEmpty()) {
            // Maps each day with data to the current mode's unit, so a selected month or year
            // yields all of its days.
            for (long day : days) {
                if (selection.contains(selectionKeyOf(day))) {
                    result.add(day);
                }
            }
        }
        // Sorted newest first; the HashSet itself has no order.
        Collections.sort(result, Collections.reverseOrder());
        long[] array = new long[result.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = result.get(i);
        }
        return array;
    }

    /** Same unit as selection keys, so months/years pages select whole groups. */
    private long selectionKeyOf(long day) {
        if (mode == MODE_DAYS) return day;
        calendar.setTimeInMillis(day);
        return mode == MODE_MONTHS
                ? monthKey(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH))
                : calendar.get(Calendar.YEAR);
    }

    private void toggleSelection(int cell) {
        long key = cellKey(cell);
        // remove returns false when the key was absent, in which case it is added, so one call
        // toggles.
        if (!selection.remove(key)) {
            selection.add(key);
        }
        invalidate();
        notifyStateChanged();
    }

    // State

    public void saveState(Bundle out) {
        out.putInt(STATE_MODE, mode);
        out.putInt(STATE_YEAR, year);
        out.putInt(STATE_MONTH, month);
        out.putBoolean(STATE_SELECTION_MODE, selectionMode);
        // Copied to a primitive array because a Bundle stores long[], not a Set.
        long[] keys = new long[selection.size()];
        int i = 0;
        for (long key : selection) {
            keys[i++] = key;
        }
        out.putLongArray(STATE_SELECTION, keys);
    }

    /** @return whether a state was found */
    public boolean restoreState(Bundle in) {
        // With no saved mode, nothing is changed and the caller keeps the current state.
        if (in == null || !in.containsKey(STATE_MODE)) return false;
        mode = in.getInt(STATE_MODE);
        year = in.getInt(STATE_YEAR);
        month = in.getInt(STATE_MONTH);
        selectionMode = in.getBoolean(STATE_SELECTION_MODE);
        selection.clear();
        long[] keys = in.getLongArray(STATE_SELECTION);
        if (keys != null) {
            for (long key : keys) {
                selection.add(key);
            }
        }
        // These fields are set directly instead of through setPage, so the day-grid geometry must
        // be recomputed here.
        updatePage();
        invalidate();
        notifyStateChanged();
        return true;
    }

    // Geometry

    private int cellCount() {
        // 42 day cells or 12 grid cells.
        return mode == MODE_DAYS ? DAY_ROWS * DAY_COLS : GRID_ROWS * GRID_COLS;
    }

    /** The day, month or year a cell stands for, in selection-key units. */
    private long cellKey(int cell) {
        switch (mode) {
            case MODE_MONTHS:
                // On month pages the cell index is the month number.
                return monthKey(year, cell);
            case MODE_YEARS:
                // With decade start D, cell 0 is D - 1, cells 1 to 10 are D to D + 9, and cell 11
                // is D + 10.
                return getDecadeStart() - 1 + cell;
            case MODE_DAYS:
            default:
                // Whole days after the page's first cell, so the keys match UTC-midnight day keys.
                return pageFirstDay + cell * DateUtils.DAY_IN_MILLIS;
        }
    }

    private boolean cellOutside(int cell) {
        switch (mode) {
            case MODE_MONTHS:
                return false;
            case MODE_YEARS:
                // The two neighbouring years fall outside the decade and are drawn dimmed.
                return cell == 0 || cell == 11;
            case MODE_DAYS:
            default:
                // Leading and trailing cells belong to the months before and after.
                return cell < pageOffset || cell >= pageOffset + pageDaysInMonth;
        }
    }

    private boolean cellIsCurrent(int cell, long today) {
        long key = cellKey(cell);
        // On day pages both values are UTC midnights, so plain equality matches the date.
        if (mode == MODE_DAYS) return key == today;
        // On grid pages, the month or year containing today is current.
        return key == periodKeyOf(today);
    }

    /** Whether the cell contains the opened day, in the page's unit. */
    private boolean cellIsOpened(int cell) {
        if (openedDay <= 0) return false;
        long key = cellKey(cell);
        if (mode == MODE_DAYS) return key == openedDay;
        return key == periodKeyOf(openedDay);
    }

    /**
     * Called only on grid pages; on a year page it returns the year, which cellKey also uses
     * there.
     */
    private long periodKeyOf(long dayKey) {
        calendar.setTimeInMillis(dayKey);
        return mode == MODE_MONTHS
                ? monthKey(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH))
                : calendar.get(Calendar.YEAR);
    }

    private String cellLabel(int cell) {
        switch (mode) {
            case MODE_MONTHS:
                return monthNames[cell];
            case MODE_YEARS:
                // The year number itself.
                return String.valueOf(cellKey(cell));
            case MODE_DAYS:
            default:
                // The day of month of the cell's own date, so leading and trailing cells show
                // dates from the neighbouring months.
                calendar.setTimeInMillis(cellKey(cell));
                return String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        }
    }

    private boolean isInteractive(int cell) {
        // -1 from cellAt means the touch missed the grid.
        if (cell < 0 || cellOutside(cell)) return false;
        // Grid pages can always be drilled into outside selection mode.
        if (mode != MODE_DAYS && !selectionMode) return true;
        // Otherwise only cells with data respond.
        return keyHasData(cellKey(cell));
    }

    /** A tap opens the day, or drills into the period; in selection mode it selects. */
    private void onCellTapped(int cell) {
        // Taps on cells that isInteractive rejects are ignored.
        if (!isInteractive(cell)) return;
        if (selectionMode) {
            toggleSelection(cell);
            return;
        }
        switch (mode) {
            case MODE_DAYS:
                if (listener != null) {
                    // Only day pages report a pick; month and year pages drill down instead.
                    listener.onDayPicked(cellKey(cell));
                }
                break;
            case MODE_MONTHS:
                showDays(year, cell);
                break;
            case MODE_YEARS:
                // On year pages the cell key is the year.
                showMonths((int) cellKey(cell));
                break;
        }
    }

    /** A long press starts selection mode, or adds the cell to the selection. */
    private void onCellLongPressed(int cell) {
        // Long press needs data even on grid pages, unlike a tap.
        if (cell < 0 || cellOutside(cell) || !keyHasData(cellKey(cell))) return;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        if (!selectionMode) {
            // setSelectionMode clears the selection first, so the pressed cell becomes the only
            // selected one.
            setSelectionMode(true);
            toggleSelection(cell);
        } else if (!selection.contains(cellKey(cell))) {
            // Already-selected cells stay selected.
            toggleSelection(cell);
        }
    }

    // Measuring and drawing

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit, the view falls back to 320 dp.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (320 * density)
                : MeasureSpec.getSize(widthMeasureSpec);

        float cellWidth = (width - getPaddingLeft() - getPaddingRight()) / (float) DAY_COLS;
        // Rows are 90% of the cell width, clamped to 34 to 46 dp; a 360 px width, no padding and
        // density 1 give 51.4 × 0.9 = 46.3, clamped to 46.
        dayRowHeight = Math.max(34 * density, Math.min(46 * density, cellWidth * 0.90f));
        // Height is padding, the weekday header and six day rows; grid pages reuse it.
        int height = (int) Math.ceil(
                getPaddingTop() + weekdayRowHeight + dayRowHeight * DAY_ROWS + getPaddingBottom());
        // resolveSize lets an exact or at-most height from the parent override this one.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // Shrink the grid text so the longest month name fits its cell.
        float cellWidth = (width - getPaddingLeft() - getPaddingRight()) / (float) GRID_COLS;
        // Leaves room for the marker inset on both sides plus 8 dp of margin.
        float available = cellWidth - 2 * cellInset - 8 * density;
        textPaint.setTextSize(dayTextSize);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        float widest = 0;
        for (String name : monthNames) {
            widest = Math.max(widest, textPaint.measureText(name));
        }
        // Scales the text linearly: a widest name of 120 px in 90 px available gives dayTextSize ×
        // 0.75. If it already fits, the day size is kept.
        gridTextSize = widest > available && widest > 0
                ? dayTextSize * available / widest
                : dayTextSize;
    }

    private void cellBounds(int cell, RectF out) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();

        if (mode == MODE_DAYS) {
            float cellWidth = width / (float) DAY_COLS;
            int col = cell % DAY_COLS;
            int row = cell / DAY_COLS;
            // Day rows start below the weekday header; grid pages have no header and share the
            // full height.
            float cellTop = top + weekdayRowHeight + row * dayRowHeight;
            out.set(left + col * cellWidth, cellTop,
                    left + (col + 1) * cellWidth, cellTop + dayRowHeight);
            return;
        }

        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cellWidth = width / (float) GRID_COLS;
        float cellHeight = height / (float) GRID_ROWS;
        int col = cell % GRID_COLS;
        int row = cell / GRID_COLS;
        out.set(left + col * cellWidth, top + row * cellHeight,
                left + (col + 1) * cellWidth, top + (row + 1) * cellHeight);
    }

    /** The marker rectangle drawn around a cell's label. */
    private void markerBounds(int cell, RectF out) {
        cellBounds(cell, out);
        float centerX = out.centerX();
        float centerY = out.centerY();
        if (mode == MODE_DAYS) {
            // Square marker centred in the day cell.
            float side = Math.min(out.width(), out.height()) / 2f - cellInset;
            out.set(centerX - side, centerY - side, centerX + side, centerY + side);
            return;
        }

        // Grid markers are inset from the cell and capped in height.
        float halfWidth = out.width() / 2f - 2 * cellInset;
        // Grid markers span the cell width less the insets, but their height stops at 44 dp on
        // tall cells.
        float halfHeight = Math.min(out.height() - 2 * cellInset, maxGridMarkerHeight) / 2f;
        out.set(centerX - halfWidth, centerY - halfHeight,
                centerX + halfWidth, centerY + halfHeight);
    }

    private int cellAt(float x, float y) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Touches left of, right of or above the content area hit no cell.
        if (x < left || x >= left + width || y < top) return -1;

        if (mode == MODE_DAYS) {
            float gridTop = top + weekdayRowHeight;
            if (y < gridTop) return -1;
            // Math.min below clamps a column that float rounding pushes to 7.
            int col = (int) ((x - left) / (width / (float) DAY_COLS));
            int row = (int) ((y - gridTop) / dayRowHeight);
            // Touches below the sixth row hit no cell.
            if (row >= DAY_ROWS) return -1;
            return row * DAY_COLS + Math.min(col, DAY_COLS - 1);
        }

        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        int col = (int) ((x - left) / (width / (float) GRID_COLS));
        int row = (int) ((y - top) / (height / (float) GRID_ROWS));
        // Same clamp and bottom check for the 4x3 grid.
        if (row >= GRID_ROWS) return -1;
        return row * GRID_COLS + Math.min(col, GRID_COLS - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mode == MODE_DAYS) {
            drawWeekdays(canvas);
        }
        // Today is computed once per frame rather than once per cell.
        long today = todayKey();
        int count = cellCount();
        for (int cell = 0; cell < count; cell++) {
            drawCell(canvas, cell, today);
        }
    }

    private void drawWeekdays(Canvas canvas) {
        textPaint.setTextSize(weekdayTextSize);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setColor(colorWeekday);

        float left = getPaddingLeft();
        float cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) DAY_COLS;
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Ascent is negative, so subtracting the mean of ascent and descent centres the glyphs
        // vertically in the header row.
        float baseline = getPaddingTop() + weekdayRowHeight / 2f
                - (fontMetrics.ascent + fontMetrics.descent) / 2f;
        for (int col = 0; col < DAY_COLS; col++) {
            canvas.drawText(weekdayNames[col], left + (col + 0.5f) * cellWidth, baseline, textPaint);
        }
    }

    private void drawCell(Canvas canvas, int cell, long today) {
        boolean outside = cellOutside(cell);
        // Outside cells never count as having data, so they get no frame or selection.
        boolean hasData = !outside && keyHasData(cellKey(cell));
        boolean marked = hasData && selectionMode && selection.contains(cellKey(cell));
        boolean opened = hasData && cellIsOpened(cell);
        boolean current = !outside && cellIsCurrent(cell, today);

        markerBounds(cell, rect);

        // The pressed highlight is drawn first so the frame or fill stays on top.
        if (cell == pressedCell) {
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, pressedPaint);
        }

        if (marked) {
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint);
        } else if (hasData) {
            // Cells with data get a frame, thicker for the opened one.
            float stroke = opened ? thickStroke : thinStroke;
            framePaint.setStrokeWidth(stroke);
            // Insetting by half the stroke keeps the whole line inside the marker bounds.
            rect.inset(stroke / 2, stroke / 2);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, framePaint);
        }

        int color;
        // Colour priority: selected, outside, today's cell, with data, then empty.
        if (marked) {
            color = colorOnAccent;
        } else if (outside) {
            color = colorTextOutside;
        } else if (current) {
            color = colorAccent;
        } else if (hasData) {
            color = colorText;
        } else {
            // Empty cells use different colours on day and grid pages.
            color = mode == MODE_DAYS ? colorTextNoData : colorTextEmptyPeriod;
        }
        textPaint.setColor(color);
        textPaint.setTextSize(mode == MODE_DAYS ? dayTextSize : gridTextSize);
        // Bold marks today's cell and the opened one.
        textPaint.setTypeface(current || opened ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        // The label is centred in the full cell, not in the marker that rect held.
        cellBounds(cell, rect);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float baseline = rect.centerY() - (fontMetrics.ascent + fontMetrics.descent) / 2f;
        canvas.drawText(cellLabel(cell), rect.centerX(), baseline, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first; its result decides whether the event is consumed.
        boolean consumed = gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // An up or cancel that ends no tap would otherwise leave the pressed highlight on screen.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && pressedCell != -1) {
            pressedCell = -1;
            invalidate();
        }
        if (consumed) {
            return true;
        }
        // Unconsumed events fall back to View's default handling.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // Only delegates to View, which runs any click listener.
        return super.performClick();
    }
}
