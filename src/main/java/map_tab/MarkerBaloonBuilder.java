/*
 * Turns one HPoint into marker text in two shapes. standardText gives three plain strings: a title
 * with dose, optional error, accuracy and count lines; a content block with time, device,
 * coordinates and sensor lines; and a map link. sections builds titled Section objects holding
 * label/value Rows, keyed by the MarkerDetailsFields catalog, then copies chosen rows into a
 * favorites section and reorders everything by the saved section order. clipboardText flattens
 * that result. Both builders read display settings through Settings on every call, and all number
 * formatting goes through fmt, which caches one US-locale DecimalFormat per pattern in a shared
 * static map.
 */
package map_tab;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.mitavio.scid.Const;
import com.mitavio.scid.R;

import heatmap.HPoint;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import utils.MyUtils;

/**
 * Текст маркера и его разбиение на разделы / поля (label → value).
 *
 * {@link #standardText(Context, HPoint)} возвращает части стандартного текста маркера.
 * {@link #sections(Context, HPoint)} даёт структурированное представление по разделам.
 */
public final class MarkerBaloonBuilder {

    /**
     * Key of the timestamp section. It is not in the MarkerDetailsFields catalog, so sortAsOnCard
     * leaves it at the front of the result.
     */
    public static final String SECTION_GENERAL = "general";

    /** Разделитель label и value в строке секции диалога. */
    private static final String DETAILS_SEPARATOR = " — ";

    private MarkerBaloonBuilder() {}

    /**
     * Filled lazily by fmt and keyed by the pattern string, so each pattern builds its
     * DecimalFormat once and reuses it for later calls.
     */
    private static final Map<String, DecimalFormat> FORMATS = new HashMap<>();

    /** Формат времени с секундами; зона показывается отдельно меткой «GMT±hh:mm». */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yy HH:mm:ss");

    /**
     * Одна строка раздела: подпись и значение.
     * {@code url}, если задан, делает значение ссылкой.
     */
    public static final class Row {
        /** null — строка без редактируемого поля (например timestamp секции general). */
        public final String fieldKey;
        public final String label;
        public final String value;
        public final String url;
        /**
         * hasVisibleRows ignores rows with this flag, so a section that holds only such rows
         * counts as not visible.
         */
        public final boolean textOnly;

        Row(String fieldKey, String label, String value, String url, boolean textOnly) {
            this.fieldKey = fieldKey;
            this.label = label;
            this.value = value;
            this.url = url;
            this.textOnly = textOnly;
        }
    }

    /**
     * Output section. key is a catalog section key or SECTION_GENERAL, and rows keep the order in
     * which sections() appends them.
     */
    public static final class Section {
        public final String key;
        public final String title;
        public final List<Row> rows = new ArrayList<>();

        Section(String key, String title) {
            this.key = key;
            this.title = title;
        }

        /**
         * Returns true at the first row that is not textOnly; a section with no rows, or only
         * textOnly ones, returns false.
         */
        public boolean hasVisibleRows() {
            for (Row row : rows) {
                if (!row.textOnly) return true;
            }
            return false;
        }
    }

    /**
     * Snapshot of the display preferences, read anew by each standardText or sections call, so a
     * changed setting applies from the next call on.
     */
    private static final class Settings {
        final String units;
        final int confidence;
        final String magneticUnits;
        final String magneticUnitsStr;

        Settings(Context context) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // When keys are absent the defaults are units "urh", confidence 1 and magnetic units
            // "nt".
            units = sp.getString("units", "urh");
            int conf;
            try {
                // The multiplier is stored as a string; a non-numeric value falls back to 1, which
                // leaves the error percentage unscaled.
                conf = Integer.parseInt(sp.getString("confidence_interval", "1"));
            } catch (NumberFormatException e) {
                conf = 1;
            }
            confidence = conf;
            magneticUnits = sp.getString("magnetic_units", "nt");
            // The label test only checks for "nt"; any other stored value selects the
            // magnetic_units_ut string.
            magneticUnitsStr = context.getString("nt".equals(magneticUnits)
                    ? R.string.magnetic_units_nt
                    : R.string.magnetic_units_ut);
        }
    }

    /**
     * Стандартный текст маркера: [0] заголовок (title), [1] строка содержимого
     * (время, устройство, координаты и параметры), [2] ссылка на Google Maps.
     */
    public static String[] standardText(Context context, HPoint point) {
        Settings s = new Settings(context);
        String nl = System.lineSeparator();

        final String[] resultText = new String[3];

        // Error text appears only when point.has(256) is true and error exceeds 0.01. For example,
        // error 0.005 adds no ± part and keeps the µSv/h value at two decimals.
        final boolean hasError = point.has(256) && point.error > 0.01;

        // Заголовок (title): доза, погрешность (если есть) и точность местоположения.
        StringBuilder strTitle = new StringBuilder();
        // In "urh" mode the metric is multiplied by Const.K and printed with two decimals.
        // Otherwise the raw value gets four decimals when an error is shown, else two.
        if ("urh".equals(s.units)) {
            strTitle.append(
                    String.format(Locale.US, "%.2f %s", point.getMetric(0) * Const.K, context.getString(R.string.units_urh)));
        } else {
            strTitle.append(
                    String.format(Locale.US, hasError ? "%.4f %s" : "%.2f %s",
                            point.getMetric(0), context.getString(R.string.units_usvh)));
        }
        if (hasError) {
            // The error is scaled by the confidence multiplier and rounded: error 12.4 with
            // confidence 2 gives 24.8, printed as " ±25%".
            strTitle.append(String.format(Locale.US, " ±%d%%", Math.round(point.error * s.confidence)));
        }
        String accuracyStr = point.has(512) ? MyUtils.formatAccuracy(context, point.getRadius()) : null;
        if (accuracyStr != null) strTitle.append(' ').append(accuracyStr);
        // Each part is null when its flag is absent. With neither part, join returns null and
        // appendLine adds nothing, so the title stays one line.
        String strCpsCp2s = join(", ",
                point.hasCPS() ? context.getString(R.string.units_cps) + ": " + fmt(point.getCPS(), "#.##") : null,
                point.has(4) ? context.getString(R.string.units_cp2s) + ": " + fmt(point.cp_2s, "#.##") : null);
        appendLine(strTitle, nl, strCpsCp2s);

        resultText[0] = strTitle.toString();

        // Строка содержимого: время, устройство/режим, координаты, высота/скорость, датчики.
        StringBuilder strCommon = new StringBuilder();
        // Date plus the device zone offset at that moment. The lines written here end with CRLF,
        // while lines added by appendLine use the system separator.
        strCommon.append(DATE_FORMAT.format(new Date(point.timestamp)))
                .append(" (").append(timeZoneLabel(point.timestamp)).append(")\r\n");
        strCommon.append(MyUtils.getDeviceName(point.device)).append("  ")
                .append(context.getString(R.string.searchModeText)).append(' ')
                .append(point.getSearchMode()).append("\r\n ");
        strCommon.append(String.format(Locale.US, "N%.5f°, E%.5f°",
                point.latLng.latitude, point.latLng.longitude));
        String altitudeSpeed = join(", ",
                point.has(1) ? String.format(Locale.US, "%s:%.2f %s",
                        context.getString(R.string.Altitude), point.wgs84_altitude,
                        context.getString(R.string.units_meters)) : null,
                point.has(2) ? context.getString(R.string.Speed) + ":"
                        + fmt(point.speed, "#.##") + " " + context.getString(R.string.units_meters_per_sec) : null);
        appendLine(strCommon, nl, altitudeSpeed);

        String magnetic = join(" ",
                point.has(8) ? context.getString(R.string.magnetic) + ":" + magneticValue(s, point)
                        + " " + s.magneticUnitsStr : null,
                point.has(16)
                        ? context.getString(R.string.mag_accuracy_short) + ":" + MyUtils.getMagnetAccuracyToStrShort(context, point.mag_accuracy)
                        : null);
        appendLine(strCommon, nl, magnetic);
        String temperaturePressure = join(", ",
                point.has(32) ? context.getString(R.string.temperature_short) + ":"
                        + fmt(point.temperature, "#.#") + " " + context.getString(R.string.units_celsius) : null,
                point.has(64) ? context.getString(R.string.pressure_short) + ":"
                        + fmt(point.pressure, "#.#") + " " + context.getString(R.string.units_pressure_mmHg) : null);
        appendLine(strCommon, nl, temperaturePressure);

        resultText[1] = strCommon.toString();

        // The link uses the plain double text of the coordinates, unlike googleMapsUrl, which
        // fixes six decimals.
        resultText[2] = "\r\nhttp://www.google.com/maps/place/" + point.latLng.latitude + "," + point.latLng.longitude;
        return resultText;
    }

    /**
     * Структурированные секции маркера. Блок «general» (таймстемп) идёт первым,
     * затем секции по {@link MarkerDetailsFields#SECTIONS} в пользовательском
     * порядке, включая блок «Избранное».
     */
    public static List<Section> sections(Context context, HPoint point) {
        // Preferences are read in two ways: Settings supplies units, and sp supplies the favorites
        // choice and the section order.
        Settings s = new Settings(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        final List<Section> sections = new ArrayList<>();

        // The general section holds the timestamp row. Its fieldKey is null, so the row can never
        // be copied into favorites.
        final Section general = new Section(SECTION_GENERAL,
                context.getString(R.string.marker_details_general_section));
        general.rows.add(new Row(null, context.getString(R.string.marker_details_timestamp_label),
                DATE_FORMAT.format(new Date(point.timestamp)) + " (" + timeZoneLabel(point.timestamp) + ")", null, false));
        sections.add(general);

        final Map<String, Section> byKey = new HashMap<>();
        for (final MarkerDetailsFields.Section field : MarkerDetailsFields.SECTIONS) {
            // Favorites is skipped here because it can be filled only once every other row exists;
            // buildFavoritesSection adds it at the end.
            if (MarkerDetailsFields.SECTION_FAVORITES.equals(field.key)) continue;
            final Section section = new Section(field.key, context.getString(field.titleRes));
            byKey.put(field.key, section);
            sections.add(section);
        }

        // addField finds the target section in byKey, so all catalog sections must be created
        // before the first call.
        addField(context, byKey, MarkerDetailsFields.DEVICE, MyUtils.getDeviceName(point.device));
        addField(context, byKey, MarkerDetailsFields.SEARCH_MODE, point.getSearchMode());

        // Unlike the title, the µSv/h value here always uses "#.####", which drops trailing zeros:
        // 0.1200 prints as 0.12.
        if ("urh".equals(s.units)) {
            addField(context, byKey, MarkerDetailsFields.DOSE_RATE,
                    fmt(point.getMetric(0) * Const.K, "#.##") + " " + context.getString(R.string.units_urh));
        } else {
            addField(context, byKey, MarkerDetailsFields.DOSE_RATE,
                    fmt(point.getMetric(0), "#.####") + " " + context.getString(R.string.units_usvh));
        }
        if (point.hasCPS()) {
            addField(context, byKey, MarkerDetailsFields.CPS, fmt(point.getCPS(), "#.##"));
        }
        if (point.has(4)) {
            addField(context, byKey, MarkerDetailsFields.CP2S, fmt(point.cp_2s, "#.##"));
        }
        // With the flag set but the error at or below 0.01, the row still appears, holding a dash
        // instead of a percentage.
        if (point.has(256)) {
            addField(context, byKey, MarkerDetailsFields.ERROR,
                    point.error > 0.01 ? Math.round(point.error * s.confidence) + " %" : "—");
        }

        final String deg = context.getString(R.string.units_degrees);
        final String meters = context.getString(R.string.units_meters);
        addField(context, byKey, MarkerDetailsFields.LATITUDE,
                fmt(point.latLng.latitude, "#.#####") + " " + deg);
        addField(context, byKey, MarkerDetailsFields.LONGITUDE,
                fmt(point.latLng.longitude, "#.#####") + " " + deg);

        final String accuracyStr = point.has(512)
                ? MyUtils.formatAccuracy(context, point.getRadius()) : null;
        if (accuracyStr != null) {
            addField(context, byKey, MarkerDetailsFields.ACCURACY, accuracyStr);
        }
        if (point.has(1)) {
            addField(context, byKey, MarkerDetailsFields.ALTITUDE,
                    fmt(point.wgs84_altitude, "#.##") + " " + meters);
        }
        if (point.has(2)) {
            addField(context, byKey, MarkerDetailsFields.SPEED,
                    fmt(point.speed, "#.##") + " " + context.getString(R.string.units_meters_per_sec));
        }

        // Координаты без отдельного поля: lat, lng одной ссылкой.
        byKey.get(MarkerDetailsFields.SECTION_GEO).rows.add(new Row(null,
                context.getString(R.string.marker_details_coordinates),
                fmt(point.latLng.latitude, "#.#####") + ", " + fmt(point.latLng.longitude, "#.#####"),
                googleMapsUrl(point), true));

        if (point.has(8)) {
            addField(context, byKey, MarkerDetailsFields.MAGNETOMETER,
                    magneticValue(s, point) + " " + s.magneticUnitsStr);
        }
        if (point.has(16)) {
            addField(context, byKey, MarkerDetailsFields.MAG_ACCURACY,
                    MyUtils.getMagnetAccuracyToStrShort(context, point.mag_accuracy));
        }
        if (point.has(32)) {
            addField(context, byKey, MarkerDetailsFields.TEMPERATURE,
                    fmt(point.temperature, "#.#") + " " + context.getString(R.string.units_celsius));
        }
        if (point.has(64)) {
            addField(context, byKey, MarkerDetailsFields.PRESSURE,
                    fmt(point.pressure, "#.#") + " " + context.getString(R.string.units_pressure_mmHg));
        }

        // Built after all fields so that its scan sees every row. It adds the same Row objects,
        // not copies.
        sections.add(buildFavoritesSection(context, sp, sections));

        // The final order comes from the saved preference: general first, then the catalog
        // sections in the user's order.
        return sortAsOnCard(sp, sections);
    }

    /** Полный текст диалога для буфера обмена (группировка по секциям). */
    public static String clipboardText(Context context, HPoint point) {
        final StringBuilder sb = new StringBuilder();
        for (final Section section : sections(context, point)) {
            // Sections with no rows get no title line, for example favorites when the feature is
            // off.
            if (section.rows.isEmpty()) continue;
            if (sb.length() > 0) sb.append("\r\n");
            sb.append(section.title).append("\r\n");
            for (final Row row : section.rows) {
                // The coordinates row prints its map URL instead of its value; every row added by
                // addField has a null url.
                sb.append(row.label).append(DETAILS_SEPARATOR)
                        .append(row.url != null ? row.url : row.value).append("\r\n");
            }
        }
        return sb.toString();
    }

    /** Сохранённый порядок секций + недостающие на их позиции из каталога. */
    public static List<String> orderedSectionKeys(SharedPreferences sp) {
        // Saved keys come first, then any catalog keys they lack. An empty preference yields plain
        // catalog order.
        final List<String> order = new ArrayList<>();
        final String saved = sp.getString(PREF_SECTIONS_ORDER, "");
        for (final String key : MarkerDetailsFields.splitKeys(saved)) {
            // Keys that are not in the catalog are dropped, and so are repeats, so a stale or
            // hand-edited preference string adds no sections.
            if (!isCatalogSection(key) || order.contains(key)) continue;
            order.add(key);
        }
        for (int i = 0; i < MarkerDetailsFields.SECTIONS.length; i++) {
            final String key = MarkerDetailsFields.SECTIONS[i].key;
            if (order.contains(key)) continue;
            // Each missing key is inserted at its catalog index, capped at the list end. For
            // example, saved "geo,metrics" becomes favorites, deviceinfo, geo, metrics, sensors.
            order.add(Math.min(i, order.size()), key);
        }
        return order;
    }

    /**
     * Linear match against SECTIONS. SECTION_GENERAL is not listed, so this returns false for it.
     */
    private static boolean isCatalogSection(String key) {
        for (final MarkerDetailsFields.Section known : MarkerDetailsFields.SECTIONS) {
            if (known.key.equals(key)) return true;
        }
        return false;
    }

    /**
     * Takes the label resource and the target section from the catalog entry. fieldKey must exist
     * in FIELDS, and its section must already be in byKey.
     */
    private static void addField(Context context, Map<String, Section> byKey, String fieldKey, String value) {
        final MarkerDetailsFields.Field field = MarkerDetailsFields.findField(fieldKey);
        byKey.get(field.sectionKey).rows.add(
                new Row(fieldKey, context.getString(field.labelRes), value, null, false));
    }

    /**
     * Returns an empty favorites section when the feature is off or nothing is chosen. Otherwise
     * rows follow the built list's section-then-row order, not the order of the saved keys.
     */
    private static Section buildFavoritesSection(Context context, SharedPreferences sp, List<Section> sections) {
        final Section favorites = new Section(MarkerDetailsFields.SECTION_FAVORITES,
                context.getString(R.string.marker_details_favorites_section));
        if (!MarkerDetailsFields.isFavoritesEnabled(sp)) return favorites;
        final Set<String> selected = MarkerDetailsFields.getFavoriteKeys(sp);
        if (selected.isEmpty()) return favorites;

        for (final Section section : sections) {
            for (final Row row : section.rows) {
                if (row.fieldKey != null && selected.contains(row.fieldKey)) {
                    favorites.rows.add(row);
                }
            }
        }
        return favorites;
    }

    /**
     * Moves each section whose key appears in the saved order from rest into sorted, taking one
     * match per key. Whatever stays in rest, which here is only general, ends up before sorted.
     */
    private static List<Section> sortAsOnCard(SharedPreferences sp, List<Section> parsed) {
        final List<Section> sorted = new ArrayList<>();
        final List<Section> rest = new ArrayList<>(parsed);

        for (final String key : orderedSectionKeys(sp)) {
            for (int i = 0; i < rest.size(); i++) {
                if (rest.get(i).key.equals(key)) {
                    sorted.add(rest.remove(i));
                    break;
                }
            }
        }
        rest.addAll(sorted); // секции, не вошедшие в порядок каталога (general), — в начало
        return rest;
    }

    /**
     * In "ut" mode the raw value is divided by 1000 and shown with one decimal, so 48523 gives
     * 48.5. Any other setting prints the raw value rounded to a whole number.
     */
    private static String magneticValue(Settings s, HPoint point) {
        if ("ut".equals(s.magneticUnits)) {
            return fmt(point.magnetic * 0.001F, "#.#");
        }
        return fmt(point.magnetic, "#");
    }

    /** "GMT+02:00" — зона устройства, подписанная без имени региона (CEST и т.п.). */
    private static String timeZoneLabel(long millis) {
        TimeZone tz = TimeZone.getDefault();
        // This is the offset at the given moment, in minutes: 19800000 ms gives 330, printed as
        // "GMT+05:30".
        int totalMinutes = tz.getOffset(millis) / 60000;
        // Sign and magnitude are split so that a negative offset such as -210 minutes prints as
        // "GMT-03:30". The zone used is the device default, not one stored with the point.
        char sign = totalMinutes >= 0 ? '+' : '-';
        int absMinutes = Math.abs(totalMinutes);
        return String.format(Locale.US, "GMT%c%02d:%02d", sign, absMinutes / 60, absMinutes % 60);
    }

    /**
     * Fixed six decimals pad and round the coordinates, so 55.75 becomes 55.750000.
     */
    private static String googleMapsUrl(HPoint point) {
        return "http://www.google.com/maps/place/"
                + fmt(point.latLng.latitude, "0.000000") + "," + fmt(point.latLng.longitude, "0.000000");
    }

    /**
     * Все непустые значения через {@code separator}; даже
     * одно непустое — строка без лишних разделителей. {@code null},
     * если все параметры отсутствуют — чтобы не породить пустой перенос строки.
     */
    private static String join(String separator, String... parts) {
        // Null parts add no separator, so ("a", null, "b") joined with ", " gives "a, b".
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part == null) continue;
            if (sb.length() > 0) sb.append(separator);
            sb.append(part);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /** Добавляет {@code line} отдельной строкой (если не пустое). */
    private static void appendLine(StringBuilder sb, String nl, String line) {
        // A null line means there is no data; otherwise a space, a newline and a space go before
        // the text.
        if (line == null) return;
        sb.append(' ').append(nl).append(' ').append(line);
    }

    /** locale.US для десятичных разделителей точкой. */
    static String fmt(double value, String pattern) {
        // Symbols are fixed to Locale.US, so the decimal separator is a dot whatever the device
        // locale. '#' digits drop trailing zeros, so 3.10 with "#.##" gives 3.1.
        DecimalFormat df = FORMATS.get(pattern);
        if (df == null) {
            df = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
            FORMATS.put(pattern, df);
        }
        return df.format(value);
    }

    /**
     * Preference key holding the comma-separated section order that orderedSectionKeys reads.
     */
    public static final String PREF_SECTIONS_ORDER = "marker_details_sections_order";
    public static final String PREF_EXPERIMENTAL_BALOON = "experimental_baloon";
}
