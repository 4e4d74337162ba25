/*
 * Shows a device settings page and an app settings page in a ViewPager2 with tabs titled by the
 * page definitions. Each page has a stable item id kept in one PageIdState that the fragment and
 * adapter share and that is saved to and restored from the instance state. Recreating the device
 * page gives it a fresh id and calls notifyDataSetChanged, so the adapter drops the old fragment
 * and builds a new one; this waits until the fragment is resumed and its state is not saved. On
 * each page selection, and once after the view is built, child fragments implementing
 * ViewpagerOnPageChanged are told which page is shown.
 */
package ui;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.mitavio.scid.Log;
import com.mitavio.scid.R;

public class SettingsFragmentCombined extends Fragment {
    public static final String TAG = SettingsFragmentCombined.class.getSimpleName();
    /**
     * Bundle keys for the page id array, the next free id and the pending device page rebuild.
     */
    private static final String STATE_PAGE_IDS = "settings_page_ids";
    private static final String STATE_NEXT_PAGE_ID = "settings_next_page_id";
    private static final String STATE_DEVICE_SETTINGS_RECREATION_PENDING =
            "device_settings_recreation_pending";
    /**
     * Page positions; they index both the page definitions and the page id array, so their order
     * must match createPageDefinitions.
     */
    private static final int PAGE_DEVICE_SETTINGS = 0;
    private static final int PAGE_APP_SETTINGS = 1;
    private static final int PAGE_COUNT = 2;
    /**
     * FragmentStateAdapter tags each page fragment with this prefix followed by its item id, which
     * findExistingPageFragment relies on.
     */
    private static final String VIEWPAGER2_FRAGMENT_TAG_PREFIX = "f";

    private interface PageFactory {
        Fragment create();
    }

    /**
     * Count of live instances, incremented in onCreate and decremented in onDestroy.
     */
    public static int instances = 0;
    public static SettingsFragmentCombined newInstance() {
        return new SettingsFragmentCombined();
    }

    /**
     * Holds one item id per page plus the next unused id. The adapter and the fragment hold the
     * same object, so ids changed by invalidatePage are what onSaveInstanceState writes.
     */
    private static final class PageIdState {
        private final long[] pageIds;
        private long nextPageId;

        private PageIdState(long[] pageIds, long nextPageId) {
            this.pageIds = pageIds;
            this.nextPageId = nextPageId;
        }
    }

    private static final class PageDefinition {
        private final String title;
        private final Class<? extends Fragment> fragmentClass;
        private final PageFactory factory;

        private PageDefinition(String title,
                               Class<? extends Fragment> fragmentClass,
                               PageFactory factory) {
            this.title = title;
            this.fragmentClass = fragmentClass;
            this.factory = factory;
        }

        private boolean matches(Fragment fragment) {
            return fragmentClass.isInstance(fragment);
        }
    }

    private static final class ViewPagerAdapter extends FragmentStateAdapter {
        private final PageDefinition[] pageDefinitions;
        private final PageIdState pageIdState;
        /**
         * Page fragments by position, filled by createFragment and by lookups in
         * findViewPagerFragment, and cleared for a position when its id changes.
         */
        private final SparseArray<Fragment> cachedFragments = new SparseArray<>();

        public ViewPagerAdapter(Fragment fragment,
                                PageDefinition[] pageDefinitions,
                                PageIdState pageIdState) {
            super(fragment);
            // The definitions are copied, so later changes to the caller's array do not change the
            // pages.
            this.pageDefinitions = new PageDefinition[pageDefinitions.length];
            System.arraycopy(pageDefinitions, 0, this.pageDefinitions, 0, pageDefinitions.length);
            this.pageIdState = pageIdState;
        }

        /**
         * Gives the page a new id, so containsItem no longer reports the old id and the next
         * notifyDataSetChanged replaces that page's fragment. Example: ids {0, 1} with next id 2
         * become {2, 1} with next id 3 after invalidating position 0.
         */
        public void invalidatePage(int position) {
            if(position >= 0 && position < pageIdState.pageIds.length) {
                cachedFragments.remove(position);
                pageIdState.pageIds[position] = pageIdState.nextPageId++;
            }
        }

        public Fragment getCachedFragment(int position) {
            return cachedFragments.get(position);
        }

        @Override
        public int getItemCount() {
            return pageDefinitions.length;
        }
        public void setCachedFragment(int position, Fragment fragment) {
            if(fragment == null) {
                cachedFragments.remove(position);
            }
            else {
                cachedFragments.put(position, fragment);
            }
        }

        @Override
        public long getItemId(int position) {
            // Returns ids from the shared state rather than positions, so an invalidated page gets
            // a different id than before.
            return pageIdState.pageIds[position];
        }

        @Override
        public boolean containsItem(long itemId) {
            // Linear scan over the current ids; an id that was replaced is no longer found.
            for(long pageId : pageIdState.pageIds) {
                if(pageId == itemId) return true;
            }
            return false;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            PageDefinition pageDefinition = getPageDefinition(position);
            if(pageDefinition == null) {
                // Only positions 0 to getItemCount() - 1 have a definition.
                throw new IllegalArgumentException("Unknown page position " + position);
            }

            // The new fragment is cached at once, so visibility dispatch finds it without
            // searching the child fragment manager.
            Fragment fragment = pageDefinition.factory.create();
            cachedFragments.put(position, fragment);
            return fragment;
        }

        /**
         * Class check used when a fragment cannot be found by its ViewPager2 tag.
         */
        public boolean matchesPosition(Fragment fragment, int position) {
            PageDefinition pageDefinition = getPageDefinition(position);
            return pageDefinition != null && pageDefinition.matches(fragment);
        }

        public CharSequence getPageTitle(int position) {
            PageDefinition pageDefinition = getPageDefinition(position);
            return pageDefinition != null ? pageDefinition.title : "";
        }

        private PageDefinition getPageDefinition(int position) {
            if(position < 0 || position >= pageDefinitions.length) return null;
            return pageDefinitions[position];
        }
    }

    /**
     * Sends every page selection to dispatchPageVisibility.
     */
    private final ViewPager2.OnPageChangeCallback pageChangeCallback
            = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            dispatchPageVisibility(position);
        }
    };

    private TabLayout tabs;
    private ViewPager2 viewPager;
    private ViewPagerAdapter adapter;
    private TabLayoutMediator tabLayoutMediator;
    private PageIdState pageIdState;
    /**
     * True while a device page rebuild has been asked for but not yet applied; saved in the
     * instance state.
     */
    private boolean deviceSettingsRecreationPending;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instances++;
        // Restored before onCreateView, which hands this state to the adapter.
        pageIdState = restorePageIdState(savedInstanceState);
        if(savedInstanceState != null) {
            deviceSettingsRecreationPending =
                    savedInstanceState.getBoolean(STATE_DEVICE_SETTINGS_RECREATION_PENDING,
                            false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_fragment_combined, container, false);

        tabs = v.findViewById(R.id.tsbstabs);
        viewPager = v.findViewById(R.id.viewpager);
        // The adapter gets the same PageIdState instance, not a copy.
        adapter = new ViewPagerAdapter(this, createPageDefinitions(), pageIdState);
        viewPager.setAdapter(adapter);

        tabs.setTabTextColors(ContextCompat.getColor(requireContext(),
                        R.color.app_text_tertiary),
                ContextCompat.getColor(requireContext(), R.color.app_text_primary));

        tabLayoutMediator
                = new TabLayoutMediator(tabs, viewPager, (tab, position) -> {
            tab.setText(adapter.getPageTitle(position));
        });
        tabLayoutMediator.attach();
        viewPager.registerOnPageChangeCallback(pageChangeCallback);

        // The post runs after the view is laid out and the first page fragment may exist. The
        // check skips it if the view was destroyed or rebuilt in the meantime.
        final ViewPager2 createdViewPager = viewPager;
        createdViewPager.post(() -> {
            if(viewPager != createdViewPager) return;
            dispatchPageVisibility(createdViewPager.getCurrentItem());
        });

        return v;
    }

    /**
     * Only sets the flag when there is no view; onResume then posts the rebuild once a view
     * exists.
     */
    public void recreateDeviceSettingsPage() {
        deviceSettingsRecreationPending = true;
        postPendingDeviceSettingsRecreation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Apply a device settings rebuild that was deferred while the fragment was not resumed.
        postPendingDeviceSettingsRecreation();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // A clone is stored, so later id changes do not alter the saved bundle.
        outState.putLongArray(STATE_PAGE_IDS, pageIdState.pageIds.clone());
        outState.putLong(STATE_NEXT_PAGE_ID, pageIdState.nextPageId);
        // Keep the deferred rebuild marker across state restoration.
        outState.putBoolean(STATE_DEVICE_SETTINGS_RECREATION_PENDING,
                deviceSettingsRecreationPending);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instances--;
    }

    @Override
    public void onDestroyView() {
        // Removes the selection callback and the adapter before the view references are cleared,
        // so no dispatch runs against a dropped view.
        if(viewPager != null) {
            viewPager.unregisterOnPageChangeCallback(pageChangeCallback);
            viewPager.setAdapter(null);
        }

        if(tabLayoutMediator != null) {
            tabLayoutMediator.detach();
            tabLayoutMediator = null;
        }

        adapter = null;
        viewPager = null;
        tabs = null;

        super.onDestroyView();
    }

    /**
     * Each page whose fragment can be found and implements ViewpagerOnPageChanged gets
     * onPageChanged with the selected position, then onPageOpened if it is that page or
     * onPageClosed otherwise; pages without such a fragment are skipped.
     */
    private void dispatchPageVisibility(int cur_pos) {
        if(viewPager == null || adapter == null) return;

        Log.d(TAG, "dispatchPageVisibility(" + cur_pos + ")");
        for(int position = 0; position < adapter.getItemCount(); position++) {
            ViewpagerOnPageChanged pageChangedCallback = findPageChangedCallback(position);
            if(pageChangedCallback == null) continue;
            notifyPageVisibility(pageChangedCallback, position, cur_pos);
        }
    }

    private void notifyPageVisibility(ViewpagerOnPageChanged pageChangedCallback,
                                      int position, int selectedPosition) {
        pageChangedCallback.onPageChanged(selectedPosition);
        if(position == selectedPosition) {
            pageChangedCallback.onPageOpened();
        }
        else {
            pageChangedCallback.onPageClosed();
        }
    }

    private ViewpagerOnPageChanged findPageChangedCallback(int position) {
        Fragment fragment = findViewPagerFragment(position);
        if(!(fragment instanceof ViewpagerOnPageChanged)) {
            if(fragment == null) {
                Log.d(TAG, "No fragment found for position " + position);
            }
            return null;
        }
        return (ViewpagerOnPageChanged) fragment;
    }

    /**
     * Looks in the adapter cache first, then in the child fragment manager; a fragment found there
     * is cached for later calls.
     */
    private Fragment findViewPagerFragment(int position) {
        if(adapter == null) return null;

        Fragment cachedFragment = adapter.getCachedFragment(position);
        if(cachedFragment != null) return cachedFragment;

        Fragment existingFragment = findExistingPageFragment(position);
        if(existingFragment != null) {
            adapter.setCachedFragment(position, existingFragment);
            return existingFragment;
        }

        return null;
    }

    private Fragment findExistingPageFragment(int position) {
        if(adapter == null) return null;

        FragmentManager fragmentManager = getChildFragmentManager();
        // The tag is built from the page's current id, so after invalidatePage it finds the new
        // fragment rather than the replaced one.
        Fragment fragmentByItemId
                = fragmentManager.findFragmentByTag(getViewPager2FragmentTag(adapter.getItemId(position)));
        if(fragmentByItemId != null) {
            Log.d(TAG, "Found fragment by ViewPager2 tag for position " + position);
            return fragmentByItemId;
        }

        // Fallback: returns the first child fragment of the position's page class.
        for(Fragment fragment : fragmentManager.getFragments()) {
            if(fragment == null || !adapter.matchesPosition(fragment, position)) continue;

            Log.d(TAG, "Found fragment by class match for position " + position);
            return fragment;
        }

        return null;
    }

    private String getViewPager2FragmentTag(long itemId) {
        return VIEWPAGER2_FRAGMENT_TAG_PREFIX + itemId;
    }

    private PageDefinition[] createPageDefinitions() {
        return new PageDefinition[]{
                new PageDefinition(getString(R.string.dosimeter_settings),
                        DeviceSettings.class,
                        DeviceSettings::newInstance),
                new PageDefinition(getString(R.string.app_settings),
                        SettingsFragment.class,
                        SettingsFragment::newInstance)
        };
    }

    /**
     * Posting delays the rebuild until the view's message queue runs it, outside the caller's
     * current call.
     */
    private void postPendingDeviceSettingsRecreation() {
        if(!deviceSettingsRecreationPending || viewPager == null) return;
        viewPager.post(this::applyPendingDeviceSettingsRecreation);
    }

    private void applyPendingDeviceSettingsRecreation() {
        if(!deviceSettingsRecreationPending
                || viewPager == null
                || adapter == null) {
            return;
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        // The flag stays set when the rebuild is deferred, so the post from onResume applies it
        // later.
        if(!isResumed() || fragmentManager.isStateSaved()) {
            Log.d(TAG, "Deferring device settings page recreation until resume");
            return;
        }

        Log.d(TAG, "recreateDeviceSettingsPage()");
        // The flag is cleared before invalidating, so a post already queued finds nothing left to
        // do.
        deviceSettingsRecreationPending = false;
        adapter.invalidatePage(PAGE_DEVICE_SETTINGS);
        adapter.notifyDataSetChanged();
    }

    /**
     * Ids that are missing or invalid fall back to {0, 1}. The next id is at least one above the
     * larger id, so a new id never equals one in use. Example: saved ids {2, 1} with no saved next
     * id give next id max(2, 3) = 3.
     */
    private PageIdState restorePageIdState(Bundle savedInstanceState) {
        long[] pageIds = null;
        if(savedInstanceState != null) {
            pageIds = savedInstanceState.getLongArray(STATE_PAGE_IDS);
        }

        if(!areValidPageIds(pageIds)) {
            pageIds = new long[]{0, 1};
        }
        else {
            pageIds = pageIds.clone();
        }

        long minimumNextPageId = Math.max(pageIds[0], pageIds[1]) + 1L;
        long nextPageId = 2L;
        if(savedInstanceState != null) {
            nextPageId = savedInstanceState.getLong(STATE_NEXT_PAGE_ID, 2L);
        }

        nextPageId = Math.max(nextPageId, minimumNextPageId);
        return new PageIdState(pageIds, nextPageId);
    }

    /**
     * Valid means exactly PAGE_COUNT entries, both non-negative and different from each other.
     */
    private boolean areValidPageIds(long[] pageIds) {
        return pageIds != null
                && pageIds.length == PAGE_COUNT
                && pageIds[PAGE_DEVICE_SETTINGS] >= 0
                && pageIds[PAGE_APP_SETTINGS] >= 0
                && pageIds[PAGE_DEVICE_SETTINGS] != pageIds[PAGE_APP_SETTINGS];
    }
}
