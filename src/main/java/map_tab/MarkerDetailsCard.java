/*
 * Shows a details card for one map point: it fills each section's container with label and value
 * rows from MarkerBaloonBuilder, hides sections with no visible rows, and lets the user step
 * through the host's visible points with wrap-around. The expanded flag of each section and the
 * section order are kept in the default SharedPreferences. A long press on a section header starts
 * a drag mode. In it, section bodies collapse and the dragged section moves over the section under
 * the finger, and the order is saved when the drag ends. Card size and map padding follow the
 * baloon_side_panel resource and are recomputed whenever the map view changes size; release()
 * drops view references, after which show and the layout callbacks leave the card alone.
 */
package map_tab;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.mitavio.scid.R;

import heatmap.HPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Карточка «Подробно» с деталями выбранной метки. Строки разделов берутся из
 * {@link MarkerBaloonBuilder}.
 *
 * <h3>Раскладка (флаг {@code @bool/baloon_side_panel})</h3>
 * Применяется в {@link #applyCardLayout}, внутренняя высота — в {@link #adjustHeight}:
 * <ul>
 *   <li><b>телефон</b> ({@code false}): карточка {@code match_parent × wrap_content}
 *       внизу карты; высота = контент, но не больше доли высоты карты
 *       ({@code baloon_max_height_percent}), лишнее прокручивается;</li>
 *   <li><b>планшет</b> ({@code true}): панель слева шириной
 *       {@code baloon_side_panel_width_percent}% карты на всю её высоту.</li>
 * </ul>
 * На планшете карта получает левый отступ шириной панели, см. {@link #applyMapPadding}.
 */
public final class MarkerDetailsCard {

    /**
     * Callbacks from the owner: the map that receives padding, the point list that navigation
     * walks (read once and cached until invalidatePoints), permission and handling for delete, the
     * target of prev/next, and user messages.
     */
    public interface Host {
        GoogleMap getMap();
        List<HPoint> getVisiblePoints();
        boolean canDelete();
        void onDeleteRequested(HPoint point);
        void onNavigate(HPoint point);
        void showMessage(String text);
    }

    /** Блок попапа, привязанный к своим вьюхам в разметке карточки.
     * {@code key} совпадает с ключами {@link MarkerBaloonBuilder#sections} и
     * {@link MarkerDetailsFields#SECTIONS}. */
    private static final class SectionSpec {
        final MarkerDetailsFields.Section section;
        /**
         * sectionId is the whole block that is shown, hidden and dragged, and is matched by
         * findSectionByViewId; headerId holds the title and toggle; contentId is the LinearLayout
         * that rows are inflated into.
         */
        final int sectionId, headerId, contentId;
        /**
         * Preference key for this section's expanded flag; a missing value counts as expanded.
         */
        final String expandedPrefKey;
        /**
         * String resources for the toggle's content description; the collapse text is used while
         * expanded, the expand text while collapsed.
         */
        final int collapseDescRes, expandDescRes;
        SectionSpec(MarkerDetailsFields.Section section, int sectionId, int headerId, int contentId,
                    String expandedPrefKey, int collapseDescRes, int expandDescRes) {
            this.section = section;
            this.sectionId = sectionId;
            this.headerId = headerId;
            this.contentId = contentId;
            this.expandedPrefKey = expandedPrefKey;
            this.collapseDescRes = collapseDescRes;
            this.expandDescRes = expandDescRes;
        }
    }

    /**
     * Per-section expanded flags; isSectionExpanded reads them with a default of true.
     */
    private static final String PREF_GEO_EXPANDED = "marker_details_geo_expanded";
    private static final String PREF_SENSORS_EXPANDED = "marker_details_sensors_expanded";
    private static final String PREF_METRICS_EXPANDED = "marker_details_metrics_expanded";
    private static final String PREF_DEVICEINFO_EXPANDED = "marker_details_deviceinfo_expanded";
    private static final String PREF_FAVORITES_EXPANDED = "marker_details_favorites_expanded";
    /**
     * Length of the ChangeBounds animation for one section move; while it runs, further moves from
     * drag events are ignored.
     */
    private static final int DETAILS_REORDER_ANIMATION_MS = 150;
    /**
     * Margin around the side panel. The same value enters the panel width, its height, its body
     * height and the map's left padding, so the panel and the padding line up.
     */
    private static final int BALOON_SIDE_MARGIN_DP = 8;
    /** Запас по краям у нижней карточки — попап не прилипает к экрану. */
    private static final int BALOON_MARGIN_DP = 16;

    /**
     * Описания блоков в порядке {@link MarkerDetailsFields#SECTIONS}.
     */
    private static final SectionSpec[] SECTIONS = buildSectionSpecs();

    /**
     * Supplies context, resources, strings and the child fragment manager; several paths check
     * isAdded or getContext first because the card can outlive attachment.
     */
    private final Fragment fragment;
    private final Host host;
    /**
     * Default preferences; they hold the expanded flags and the key
     * "marker_details_sections_order".
     */
    private final SharedPreferences sp;

    // ---- Состояние и кэш -------------------------------------------------
    private View card;
    /**
     * Its width and height drive every layout calculation; it is null after release.
     */
    private View mapView;
    /**
     * Last point passed to show. hide keeps it, so copy and delete still refer to it, and
     * onFavoritesSaved checks visibility before reusing it.
     */
    private HPoint point;
    /**
     * Position of the point in getPoints(), or -1 when the point is not in the list or the card is
     * hidden; navigate treats any out-of-range value as position 0.
     */
    private int pointIndex = -1;
    /** Секции, в которых после сборки нет видимых строк: скрываем раздел целиком. */
    private final Set<String> emptySections = new HashSet<>();
    /** Режим перетаскивания разделов карточки. Во время него секции временно без тела. */
    private boolean reorderMode = false;
    /** Раздел, который пользователь сейчас переносит. */
    private View draggedSection = null;
    /** Идёт анимация сдвига раздела; новые сдвиги до её конца пропускаются. */
    private boolean reorderAnimating = false;

    /** Перетаскивание разделов: раздел встаёт на место того, над которым находится
     * палец; по завершении порядок сохраняется. */
    private final View.OnDragListener sectionDragListener = (v, event) -> {
        // Only a container can have its children reordered; setup attaches this listener just to
        // the content container.
        if (!(v instanceof ViewGroup)) return false;
        switch (event.getAction()) {
            // Accepts the drag only in reorder mode and only when its local state is the section
            // this card started dragging; otherwise it returns false and declines the drag.
            case DragEvent.ACTION_DRAG_STARTED:
                return reorderMode && event.getLocalState() == draggedSection;
            // The event's y is relative to the container, which is the coordinate space of its
            // children's top and bottom used in moveDraggedSection.
            case DragEvent.ACTION_DRAG_LOCATION:
                moveDraggedSection((ViewGroup) v, event.getY());
                return true;
            // Nothing to do on drop, because the container's children already show the new order
            // after each move.
            case DragEvent.ACTION_DROP:
                return true;
            // The end event arrives whether or not the drop landed on the container, so the order
            // reached so far is saved and the mode is left in every case.
            case DragEvent.ACTION_DRAG_ENDED:
                saveSectionsOrder();
                exitReorderMode();
                return true;
            default:
                return false;
        }
    };

    /** Кэш видимых точек и их индексов по идентичности. */
    private List<HPoint> pointsCache;
    /**
     * Maps each point instance to its position, built lazily from pointsCache; it is cleared
     * together with the list in invalidatePoints. Lookup is by identity, so two equal but distinct
     * points keep their own positions.
     */
    private IdentityHashMap<HPoint, Integer> indexCache;

    /**
     * Uses requireContext, so the fragment must already be attached. Views are wired and the
     * resize listener installed right away.
     */
    public MarkerDetailsCard(Fragment fragment, View root, View mapView, Host host) {
        this.fragment = fragment;
        this.host = host;
        this.mapView = mapView;
        this.sp = PreferenceManager.getDefaultSharedPreferences(fragment.requireContext());
        setup(root);
        attachLayoutListener();
    }

    /** Включена ли карточка в настройках. */
    public static boolean isEnabled(@NonNull Context context) {
        // Key "experimental_baloon"; the card counts as disabled until the user turns it on.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("experimental_baloon", false);
    }

    private void setup(@NonNull View root) {
        card = root.findViewById(R.id.markerDetailsCard);
        // Without the card view nothing is bound, and isVisible and show then behave as if the
        // card were hidden.
        if (card == null) return;
        card.setVisibility(View.GONE);
        // The long press reports handled only when something was copied, and it shows no message.
        card.setOnLongClickListener(v -> copyToClipboard(point, false));

        View prev = root.findViewById(R.id.markerDetailsPreviousButton);
        // Prev and next do not redraw the card themselves; host.onNavigate decides what to show
        // for the chosen point.
        if (prev != null) prev.setOnClickListener(v -> navigate(-1));
        View next = root.findViewById(R.id.markerDetailsNextButton);
        if (next != null) next.setOnClickListener(v -> navigate(1));
        View favorites = root.findViewById(R.id.markerDetailsFavoritesButton);
        if (favorites != null) favorites.setOnClickListener(v -> showFavoritesDialog());
        View copy = root.findViewById(R.id.markerDetailsCopyButton);
        if (copy != null) copy.setOnClickListener(v -> copyToClipboard(point, true));

        View delete = root.findViewById(R.id.markerDetailsDeleteButton);
        if (delete != null) {
            // canDelete is read once here; when it is false, the button stays hidden for the
            // card's lifetime.
            if (host.canDelete()) {
                delete.setOnClickListener(v -> {
                    if (point != null) host.onDeleteRequested(point);
                });
            } else {
                delete.setVisibility(View.GONE);
            }
        }

        for (SectionSpec spec : SECTIONS) {
            bindSection(root, spec);
        }
        View content = root.findViewById(R.id.markerDetailsContent);
        if (content != null) {
            // The container is the parent of all sections, so drag events over it drive reordering
            // of its children.
            content.setOnDragListener(sectionDragListener);
        }
        // Restores the saved order and the expanded flags before the card is first shown.
        applySectionsOrder();
        applySectionsState();
    }

    /** При изменении размеров карты пересчитывает высоту открытой карточки и отступ карты. */
    private void attachLayoutListener() {
        if (mapView == null) return;
        // Layout-change callbacks also fire when only the position changes; the first check keeps
        // work to real size changes.
        mapView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (((r - l) == (or - ol)) && ((b - t) == (ob - ot))) return;
            if (!isVisible()) return;
            // Posted so it runs after the current layout pass and sees new widths. It checks
            // visibility again because the card may be hidden or released before the post runs;
            // after release, card is null and isVisible returns false.
            card.post(() -> {
                if (!isVisible()) return;
                adjustHeight();
                applyMapPadding();
            });
        });
    }

    /** Сбрасывает ссылки на View и состояние переноса. */
    public void release() {
        // The map's layout listener stays installed, but with card null its visibility check stops
        // it early.
        card = null;
        mapView = null;
        pointIndex = -1;
        reorderMode = false;
        reorderAnimating = false;
        draggedSection = null;
    }

    public boolean isVisible() {
        return card != null && card.getVisibility() == View.VISIBLE;
    }

    public int getPointIndex() {
        return pointIndex;
    }

    /** Нажатие на заголовок блока сворачивает/разворачивает его, долгое нажатие
     * начинает перенос блока. */
    private void bindSection(@NonNull View root, @NonNull SectionSpec spec) {
        // Flips the stored flag and reapplies every section. The height is recomputed in a post,
        // after the body's new visibility has been laid out.
        View.OnClickListener toggleListener = v -> {
            boolean expanded = isSectionExpanded(spec.expandedPrefKey);
            sp.edit().putBoolean(spec.expandedPrefKey, !expanded).apply();
            applySectionsState();
            if (card != null && card.getVisibility() == View.VISIBLE) {
                card.post(this::adjustHeight);
            }
        };
        View header = root.findViewById(spec.headerId);
        // A section without a header gets no click, toggle or drag handling.
        if (header == null) return;
        TextView title = header.findViewById(R.id.markerSectionTitle);
        if (title != null) title.setText(spec.section.titleRes);
        header.setOnClickListener(toggleListener);
        // The toggle's long press also passes the header, so the drag shadow is always the header.
        header.setOnLongClickListener(v -> startSectionDrag(spec, v));
        View toggle = header.findViewById(R.id.markerSectionToggle);
        if (toggle != null) {
            toggle.setOnClickListener(toggleListener);
            toggle.setOnLongClickListener(v -> startSectionDrag(spec, header));
        }
    }

    private boolean isSectionExpanded(@NonNull String prefKey) {
        // Missing flags default to true, so sections start expanded.
        return sp.getBoolean(prefKey, true);
    }

    private void showFavoritesDialog() {
        // The child fragment manager is used only while the fragment is attached to an activity.
        if (!fragment.isAdded() || fragment.getActivity() == null) return;
        FragmentManager manager = fragment.getChildFragmentManager();
        // Завершаем отложенные транзакции, чтобы найти уже показанный диалог.
        manager.executePendingTransactions();
        // Уже открытый диалог закрываем, чтобы не показать второй.
        Fragment existing = manager.findFragmentByTag(MarkerFavoritesDialogFragment.TAG);
        if (existing instanceof MarkerFavoritesDialogFragment) {
            ((MarkerFavoritesDialogFragment) existing).dismissAllowingStateLoss();
        }
        // Reuses the tag, so the lookup above finds this dialog on the next call.
        new MarkerFavoritesDialogFragment().show(manager, MarkerFavoritesDialogFragment.TAG);
    }

    /**
     * Перерисовывает открытую карточку после сохранения избранного, сохраняя прокрутку.
     */
    public void onFavoritesSaved() {
        // Rebuilds all sections for the same point but keeps the scroll offset, so the user stays
        // where they were.
        if (point != null && isVisible()) {
            show(point, true);
        }
    }

    private void applySectionsState() {
        for (SectionSpec spec : SECTIONS) applySection(spec);
    }

    /**
     * Based on the last build in show; before any show the set is empty and every section counts
     * as available.
     */
    private boolean isSectionAvailable(@NonNull SectionSpec spec) {
        return !emptySections.contains(spec.section.key);
    }

    private void applySection(@NonNull SectionSpec spec) {
        if (card == null) return;
        boolean expanded = isSectionExpanded(spec.expandedPrefKey);
        // Во время переноса тела разделов скрыты, видны только заголовки.
        View sec = card.findViewById(spec.sectionId);
        // The dragged section is skipped because startSectionDrag made it INVISIBLE to leave a
        // gap; setting it VISIBLE here would show it twice next to its shadow.
        if (sec != null && sec != draggedSection) {
            sec.setVisibility(isSectionAvailable(spec) ? View.VISIBLE : View.GONE);
        }
        View content = card.findViewById(spec.contentId);
        // The body is shown only when the section is expanded and no drag is in progress.
        if (content != null) content.setVisibility(expanded && !reorderMode ? View.VISIBLE : View.GONE);
        View header = card.findViewById(spec.headerId);
        ImageButton toggle = header == null ? null : header.findViewById(R.id.markerSectionToggle);
        if (toggle != null) {
            // INVISIBLE rather than GONE keeps the header's height and layout the same while
            // dragging.
            toggle.setVisibility(reorderMode ? View.INVISIBLE : View.VISIBLE);
            toggle.setImageResource(expanded ? R.drawable.ic_expand_less_24 : R.drawable.ic_expand_more_24);
            toggle.setContentDescription(fragment.getString(expanded ? spec.collapseDescRes : spec.expandDescRes));
        }
    }

    @NonNull
    private static SectionSpec[] buildSectionSpecs() {
        // The specs array matches MarkerDetailsFields.SECTIONS index for index, so the catalogue
        // order becomes the default order.
        SectionSpec[] specs = new SectionSpec[MarkerDetailsFields.SECTIONS.length];
        for (int i = 0; i < specs.length; i++) {
            MarkerDetailsFields.Section section = MarkerDetailsFields.SECTIONS[i];
            switch (section.key) {
                case "favorites":
                    specs[i] = new SectionSpec(section,
                            R.id.markerFavoritesSection,
                            R.id.markerFavoritesSectionHeader,
                            R.id.markerFavoritesSectionContent,
                            PREF_FAVORITES_EXPANDED,
                            R.string.marker_details_collapse_favorites,
                            R.string.marker_details_expand_favorites);
                    break;
                case "geo":
                    specs[i] = new SectionSpec(section,
                            R.id.markerGeoSection,
                            R.id.markerGeoSectionHeader,
                            R.id.markerGeoSectionContent,
                            PREF_GEO_EXPANDED,
                            R.string.marker_details_collapse_geo,
                            R.string.marker_details_expand_geo);
                    break;
                case "metrics":
                    specs[i] = new SectionSpec(section,
                            R.id.markerMetricsSection,
                            R.id.markerMetricsSectionHeader,
                            R.id.markerDetailsMetricsContainer,
                            PREF_METRICS_EXPANDED,
                            R.string.marker_details_collapse_metrics,
                            R.string.marker_details_expand_metrics);
                    break;
                case "sensors":
                    specs[i] = new SectionSpec(section,
                            R.id.markerSensorsSection,
                            R.id.markerSensorsSectionHeader,
                            R.id.markerSensorsSectionContent,
                            PREF_SENSORS_EXPANDED,
                            R.string.marker_details_collapse_sensors,
                            R.string.marker_details_expand_sensors);
                    break;
                case "deviceinfo":
                    specs[i] = new SectionSpec(section,
                            R.id.markerDeviceInfoSection,
                            R.id.markerDeviceInfoSectionHeader,
                            R.id.markerDeviceInfoSectionContent,
                            PREF_DEVICEINFO_EXPANDED,
                            R.string.marker_details_collapse_deviceinfo,
                            R.string.marker_details_expand_deviceinfo);
                    break;
                default:
                    // This runs while the class is initialized, so a catalogue key with no case
                    // here makes the class fail to load instead of showing a section with nothing
                    // bound.
                    throw new IllegalStateException(
                            "Секция каталога без привязки на карточке: " + section.key);
            }
        }
        return specs;
    }

    @Nullable
    private static SectionSpec findSectionByKey(@Nullable String key) {
        for (SectionSpec spec : SECTIONS) {
            if (spec.section.key.equals(key)) return spec;
        }
        return null;
    }

    @Nullable
    private static SectionSpec findSectionByViewId(int id) {
        // Views without an id never match, so non-section children of the container are ignored
        // when matching ids.
        if (id == View.NO_ID) return null;
        for (SectionSpec spec : SECTIONS) {
            if (spec.sectionId == id) return spec;
        }
        return null;
    }

    @Nullable
    private ViewGroup getContentContainer() {
        return card == null ? null : card.findViewById(R.id.markerDetailsContent);
    }

    /**
     * Ставит разделы подряд в сохранённом порядке, начиная с позиции самого верхнего
     * из них.
     */
    private void applySectionsOrder() {
        ViewGroup content = getContentContainer();
        if (content == null) return;
        List<View> sections = new ArrayList<>();
        int anchorIndex = -1;
        // Keys come in the saved order; keys without a spec or a view in the container are
        // skipped.
        for (String key : MarkerBaloonBuilder.orderedSectionKeys(sp)) {
            SectionSpec spec = findSectionByKey(key);
            if (spec == null) continue;
            View section = content.findViewById(spec.sectionId);
            if (section == null) continue;
            int index = content.indexOfChild(section);
            if (index < 0) continue;
            // The anchor is the smallest current index of any section, so non-section views above
            // the sections stay put. Example: children X, geo, metrics, Y, sensors with order
            // sensors, geo, metrics give anchor 1 and the result X, sensors, geo, metrics, Y; view
            // Y ends up after the block.
            if (anchorIndex < 0 || index < anchorIndex) anchorIndex = index;
            sections.add(section);
        }
        if (anchorIndex < 0) return;
        boolean needsReorder = false;
        // Leaves the tree untouched when every section already sits at anchor plus its rank, which
        // avoids a needless relayout.
        for (int i = 0; i < sections.size(); i++) {
            if (content.indexOfChild(sections.get(i)) != anchorIndex + i) {
                needsReorder = true;
                break;
            }
        }
        if (!needsReorder) return;
        // All sections are removed first, so the insertion indexes are counted without them.
        for (View sec : sections) content.removeView(sec);
        for (int i = 0; i < sections.size(); i++) {
            content.addView(sections.get(i), anchorIndex + i);
        }
    }

    private void saveSectionsOrder() {
        ViewGroup content = getContentContainer();
        if (content == null) return;
        List<String> keys = new ArrayList<>();
        // Keys are collected in the container's current child order; children that are not
        // sections are left out.
        for (int i = 0; i < content.getChildCount(); i++) {
            SectionSpec spec = findSectionByViewId(content.getChildAt(i).getId());
            if (spec != null) keys.add(spec.section.key);
        }
        // An empty list is not written, so the previous saved order stays.
        if (!keys.isEmpty()) {
            sp.edit().putString("marker_details_sections_order",
                    MarkerDetailsFields.joinKeys(keys)).apply();
        }
    }

    private boolean startSectionDrag(@NonNull SectionSpec spec, View fallbackView) {
        // Refuses a second drag while one is running.
        if (card == null || fallbackView == null || reorderMode) return false;
        View section = card.findViewById(spec.sectionId);
        if (section == null) return false;

        // The dragged section is stored before the drag starts, because the listener's start check
        // compares the event's local state with it. Collapsing the bodies first makes the header
        // shadow and the gaps match the compact layout.
        reorderMode = true;
        draggedSection = section;
        applySectionsState();

        // The section view is passed as local state; no clip data is attached because the drag
        // never leaves this card.
        boolean dragging = ViewCompat.startDragAndDrop(fallbackView, null,
                new View.DragShadowBuilder(fallbackView), section, 0);
        // If the platform refuses the drag, the bodies are restored and the long press is reported
        // as not handled.
        if (!dragging) {
            exitReorderMode();
            return false;
        }
        fallbackView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        // INVISIBLE keeps the section's space as the gap that shows where it will land.
        section.setVisibility(View.INVISIBLE);
        // Runs right away because the collapsed bodies have shrunk the content.
        adjustHeight();
        return true;
    }

    /** Переносит раздел на место видимого раздела под координатой {@code y}. */
    private void moveDraggedSection(@NonNull ViewGroup content, float y) {
        View moved = draggedSection;
        if (moved == null) return;
        // Пока идёт анимация предыдущего сдвига, новый не начинаем.
        if (reorderAnimating) return;
        int currentIndex = content.indexOfChild(moved);
        if (currentIndex < 0) return;

        float localY = y;
        int targetIndex = currentIndex;
        // Picks the first visible section, other than the dragged one, whose vertical bounds
        // contain y. Gaps between sections and non-section children leave the target unchanged.
        // Example: the dragged section at index 2 and y inside the child at index 0 give target 0;
        // removing at 2 and adding at 0 puts it first and shifts the others down.
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child == moved
                    || findSectionByViewId(child.getId()) == null
                    || child.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (localY < child.getTop() || localY > child.getBottom()) continue;
            targetIndex = i;
            break;
        }
        if (targetIndex == currentIndex) return;

        // ChangeBounds animates the siblings that shift because of the move.
        Transition transition = new ChangeBounds().setDuration(DETAILS_REORDER_ANIMATION_MS);
        transition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(@NonNull Transition tran) { }

            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                reorderAnimating = false;
            }

            @Override
            public void onTransitionCancel(@NonNull Transition transition) {
                reorderAnimating = false;
            }

            @Override
            public void onTransitionPause(@NonNull Transition transition) { }

            @Override
            public void onTransitionResume(@NonNull Transition transition) { }
        });
        // Must be called before the children change, so the transition records their starting
        // bounds.
        TransitionManager.beginDelayedTransition(content, transition);
        content.removeViewAt(currentIndex);
        content.addView(moved, targetIndex);
        // Cleared by the end or cancel callback, or by exitReorderMode.
        reorderAnimating = true;
    }

    private void exitReorderMode() {
        // Returns at once when no drag is active, so hide can call it unconditionally.
        if (!reorderMode && draggedSection == null) return;
        reorderMode = false;
        reorderAnimating = false;
        ViewGroup content = getContentContainer();
        // Jumps running animations to their end, so moved views sit in their final places before
        // visibility is restored.
        if (content != null) TransitionManager.endTransitions(content);
        if (draggedSection != null) {
            draggedSection.setVisibility(View.VISIBLE);
            draggedSection = null;
        }
        applySectionsState();
        // Bodies reappear, so the height is recomputed after they are laid out.
        if (card != null) card.post(this::adjustHeight);
    }

    // ---- Точки: ленивый кэш и O(1) поиск индекса -------------------------

    @NonNull
    public List<HPoint> getPoints() {
        // The cached list is returned as is; changes on the host side are not seen until
        // invalidatePoints.
        if (pointsCache != null) return pointsCache;
        List<HPoint> visible;
        try {
            // An exception or null from the host becomes an empty list, and that empty result is
            // cached too.
            visible = host.getVisiblePoints();
        } catch (Exception e) {
            visible = Collections.emptyList();
        }
        pointsCache = visible == null ? Collections.emptyList() : visible;
        return pointsCache;
    }

    /** Индекс точки по идентичности за O(1) вместо {@code indexOf} за O(N). */
    private int indexOfPoint(@Nullable HPoint target) {
        if (target == null) return -1;
        List<HPoint> points = getPoints();
        if (indexCache == null) {
            // Capacity of at least one, even for an empty list.
            indexCache = new IdentityHashMap<>(Math.max(1, points.size()));
            // If the same instance appears twice, the later index wins.
            for (int i = 0; i < points.size(); i++) indexCache.put(points.get(i), i);
        }
        Integer source = indexCache.get(target);
        return source != null ? source : -1;
    }

    /** Сброс кэша точек. */
    public void invalidatePoints() {
        // Must be called when the host's visible points change; otherwise the title position,
        // navigation and getPointIndex use the old list.
        pointsCache = null;
        indexCache = null;
    }

    // ---- Показ -----------------------------------------------------------

    /** Открывает карточку для точки. {@code point == null} — нечего показывать. */
    public void show(@Nullable HPoint targetPoint) {
        show(targetPoint, false);
    }

    /**
     * Открывает карточку для точки. {@code preserveScroll} — сохранить текущую
     * прокрутку при перерисовке открытой карточки.
     */
    public void show(@Nullable HPoint targetPoint, boolean preserveScroll) {
        // A missing card or point leaves the card in its previous state.
        if (card == null || targetPoint == null) return;
        Context ctx = fragment.getContext();
        if (ctx == null) return;
        point = targetPoint;

        ScrollView sv = card.findViewById(R.id.markerDetailsScrollView);
        // Read before the rows are rebuilt, because clearing containers can change the scroll
        // offset.
        int previousScrollY = sv == null ? 0 : sv.getScrollY();

        pointIndex = indexOfPoint(targetPoint);
        int total = getPoints().size();

        TextView title = card.findViewById(R.id.markerDetailsTitle);
        // Shows a 1-based position out of the total; index 4 of 10 points reads as 5 of 10. A
        // point not in the list, or an empty list, reads as 1 of 1.
        title.setText(ctx.getString(R.string.marker_details_title_with_position,
                pointIndex >= 0 ? pointIndex + 1 : 1, Math.max(total, 1)));

        // Cleared on every show, so a section that has rows again becomes visible again.
        emptySections.clear();
        for (MarkerBaloonBuilder.Section section : MarkerBaloonBuilder.sections(ctx, targetPoint)) {
            // Раздел «Общее» даёт только временную метку в заголовке карточки.
            if ("general".equals(section.key)) {
                TextView ts = card.findViewById(R.id.markerTimestampValue);
                // Only the first row's value is used, and only when the general section has rows.
                if (ts != null && !section.rows.isEmpty()) ts.setText(section.rows.get(0).value);
                continue;
            }

            // A section is recorded as empty even when the card has no container for it.
            if (!section.hasVisibleRows()) emptySections.add(section.key);
            SectionSpec spec = findSectionByKey(section.key);
            LinearLayout container = spec == null ? null : card.findViewById(spec.contentId);
            if (container == null) continue;
            container.removeAllViews();
            for (MarkerBaloonBuilder.Row row : section.rows) {
                // Rows marked textOnly are not added to the card.
                if (row.textOnly) continue;
                addRow(container, row.label, row.value);
            }
        }
        // Applied after emptySections is refreshed, so sections with no rows are hidden before the
        // card appears.
        applySectionsState();

        // Раскладку применяем до показа, чтобы карточка сразу появилась на своём месте.
        if (mapView != null && mapView.getWidth() > 0 && mapView.getHeight() > 0) {
            boolean sidePanel = fragment.getResources().getBoolean(R.bool.baloon_side_panel);
            applyCardLayout(sidePanel, mapView.getWidth(), mapView.getHeight());
        }

        card.setVisibility(View.VISIBLE);
        // Called after the card becomes visible, because the padding depends on isVisible.
        applyMapPadding();
        if (sv != null && !preserveScroll) sv.scrollTo(0, 0);
        card.post(this::adjustHeight);
        // Posted after adjustHeight, and posts run in order, so the old offset is restored only
        // after the new height is set.
        if (sv != null && preserveScroll && previousScrollY > 0) {
            card.post(() -> sv.scrollTo(0, previousScrollY));
        }
    }

    /**
     * Inflated with the container as parent but not attached, so the row gets the container's
     * layout params before addView.
     */
    private void addRow(@NonNull LinearLayout container, @NonNull String label, @NonNull String value) {
        View row = LayoutInflater.from(container.getContext())
                .inflate(R.layout.item_marker_info_row, container, false);
        ((TextView) row.findViewById(R.id.metricInfoLabelText)).setText(label);
        ((TextView) row.findViewById(R.id.metricInfoValueText)).setText(value);
        container.addView(row);
    }

    /** Копирует описание точки в буфер обмена. {@code announce} — показать об этом
     * сообщение. */
    public boolean copyToClipboard(@Nullable HPoint targetPoint, boolean announce) {
        // Returns false when nothing was copied, which makes the card's long press count as not
        // handled.
        if (targetPoint == null) return false;
        Context ctx = fragment.getContext();
        if (ctx == null) return false;
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return false;
        // The text comes from MarkerBaloonBuilder.clipboardText for the given point.
        cm.setPrimaryClip(ClipData.newPlainText("Marker info",
                MarkerBaloonBuilder.clipboardText(ctx, targetPoint)));
        if (announce) host.showMessage(ctx.getString(R.string.marker_details_copied));
        return true;
    }

    public void hide() {
        // Ends any drag first, so sections are not left collapsed or invisible.
        exitReorderMode();
        if (card != null) card.setVisibility(View.GONE);
        // The index is reset but the point is kept.
        pointIndex = -1;
        // Убираем левый отступ карты.
        applyMapPadding();
    }

    /**
     * Высота тела карточки: на телефоне — по содержимому, но не больше
     * {@code baloon_max_height_percent}% высоты карты, лишнее прокручивается;
     * на планшете (сайд-панель) — вся высота карты за вычетом отступов и заголовка.
     */
    private void adjustHeight() {
        // Does nothing until the map has a non-zero size.
        if (card == null || mapView == null) return;
        ScrollView sv = card.findViewById(R.id.markerDetailsScrollView);
        View content = card.findViewById(R.id.markerDetailsContent);
        if (sv == null || content == null) return;
        int mapH = mapView.getHeight();
        int mapW = mapView.getWidth();
        if (mapH <= 0 || mapW <= 0) return;

        boolean sidePanel = fragment.getResources().getBoolean(R.bool.baloon_side_panel);
        // The layout is reapplied because the mode or the map size may have changed since the last
        // call.
        applyCardLayout(sidePanel, mapW, mapH);

        int headerH = 0;
        View header = card.findViewById(R.id.markerDetailsHeader);
        // Before the header is laid out its height is 0, so the first pass can overestimate the
        // space.
        if (header != null) headerH = header.getHeight();

        // Меряем содержимое по ширине ScrollView, а до его раскладки — по ширине карты.
        int clampWidth = sv.getWidth() > 0 ? sv.getWidth() : mapW;
        int maxHeight;
        if (sidePanel) {
            // Панель тянется на всю высоту карты: высота фиксирована.
            maxHeight = Math.max(1, mapH
                    - 2 * topx(BALOON_SIDE_MARGIN_DP)
                    - headerH);
        } else {
            // Example: 40 percent of a 1000 px map is 400, minus an 80 px header gives 320 px;
            // content taller than that scrolls.
            float pct = fragment.getResources()
                    .getInteger(R.integer.baloon_max_height_percent) / 100f;
            maxHeight = Math.max(1, Math.round(mapH * pct) - headerH);
        }

        // An exact width and an unspecified height give the content's natural height regardless of
        // the scroll view's current size.
        content.measure(
                View.MeasureSpec.makeMeasureSpec(clampWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        boolean overflow = content.getMeasuredHeight() > maxHeight;

        ViewGroup.LayoutParams lp = sv.getLayoutParams();
        if (lp == null) return;
        // На планшете высота ScrollView фиксирована; на телефоне он обёрнут под контент
        // и ограничивается лишь при переполнении.
        int targetHeight = (sidePanel || overflow) ? maxHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
        if (lp.height != targetHeight) {
            lp.height = targetHeight;
            sv.setLayoutParams(lp);
        }
        // The scroll bar is shown only when there is something to scroll.
        sv.setVerticalScrollBarEnabled(overflow);
        // При переполнении полоса прокрутки не затухает.
        sv.setScrollbarFadingEnabled(!overflow);
    }

    /**
     * Применяет размеры и положение карточки для текущего режима (телефон / планшет).
     * {@code LayoutParams} меняются только при фактическом изменении, поэтому повторные
     * вызовы дешёвые.
     */
    private void applyCardLayout(boolean sidePanel, int mapW, int mapH) {
        ViewGroup.LayoutParams genericLp = card.getLayoutParams();
        // Only FrameLayout parameters are handled; with any other parent the card layout is left
        // unchanged.
        if (!(genericLp instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) genericLp;

        final int width, height, gravity, sideMarginPx;
        if (sidePanel) {
            int pct = fragment.getResources()
                    .getInteger(R.integer.baloon_side_panel_width_percent);
            int sideMarginH = topx(BALOON_SIDE_MARGIN_DP);
            sideMarginPx = sideMarginH;
            // Example: a 2000 px map, 35 percent and a 16 px margin give 700 - 16 = 684 px.
            width = Math.max(1, Math.round(mapW * pct / 100f) - sideMarginH);
            // Тянется по всей высоте карты, с вертикальными отступами.
            height = Math.max(1, mapH - 2 * sideMarginH);
            gravity = Gravity.TOP | Gravity.START;
        } else {
            // Во всю ширину внизу карты, с одинаковым отступом со всех сторон.
            sideMarginPx = topx(BALOON_MARGIN_DP);
            width = ViewGroup.LayoutParams.MATCH_PARENT;
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
            gravity = Gravity.BOTTOM;
        }

        // All four margins are always set to the same value, so comparing the left margin covers
        // them.
        if (lp.width == width && lp.height == height && lp.gravity == gravity
                && lp.leftMargin == sideMarginPx) {
            return;
        }
        lp.width = width;
        lp.height = height;
        lp.gravity = gravity;
        // Start and end are set as well, so margin resolution gives the same value in both layout
        // directions.
        lp.setMargins(sideMarginPx, sideMarginPx, sideMarginPx, sideMarginPx);
        lp.setMarginStart(sideMarginPx);
        lp.setMarginEnd(sideMarginPx);
        card.setLayoutParams(lp);
    }

    /**
     * Когда карточка открыта панелью слева, отдаёт карте левый отступ шириной панели;
     * иначе отступ нулевой.
     */
    private void applyMapPadding() {
        // Needs both the map and its view; after release, mapView is null and the padding is left
        // as it is.
        GoogleMap map = host.getMap();
        if (map == null || mapView == null) return;
        // getResources needs an attached fragment.
        if (!fragment.isAdded()) return;

        int left = 0;
        if (isVisible() && fragment.getResources().getBoolean(R.bool.baloon_side_panel)) {
            int mapW = mapView.getWidth();
            if (mapW > 0) {
                int pct = fragment.getResources()
                        .getInteger(R.integer.baloon_side_panel_width_percent);
                // Example: 35 percent of 2000 px is 700, plus 16 gives 716, which is the 684 px
                // panel plus its left and right margins.
                left = Math.round(mapW * pct / 100f) + topx(BALOON_SIDE_MARGIN_DP);
            }
        }
        // Only the left side is set; the other sides are reset to 0 on every call.
        map.setPadding(left, 0, 0, 0);
    }

    /** Переход к соседней точке по дельте (&lt;0 — назад, &gt;0 — вперёд, с обёрткой). */
    private void navigate(int delta) {
        List<HPoint> points = getPoints();
        if (points.isEmpty()) return;
        // An unknown or stale index starts from position 0.
        int current = pointIndex >= 0 && pointIndex < points.size() ? pointIndex : 0;
        // Adding the size keeps the sum non-negative before the modulo. Example: five points,
        // current 0, delta -1 gives (0 - 1 + 5) % 5 = 4, the last point.
        int nextIndex = (current + delta + points.size()) % points.size();
        HPoint nextPoint = points.get(nextIndex);
        // A null point or one with no position is not passed to the host.
        if (nextPoint == null || nextPoint.getLatLng() == null) return;
        host.onNavigate(nextPoint);
    }

    private int topx(int dp) {
        Resources r = fragment.getResources();
        // The cast truncates the fraction, so a value such as 16.8 px becomes 16.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }
}
