/*
 * First-run introduction: a three-page pager with a dot indicator, where the last page holds the
 * start, demo, offline and video buttons and a "do not show again" box. State lives in shared
 * preferences: the privacy dialog is shown once, reaching the last page sets intro_viewed so later
 * visits open there, and the box stores skip_intro. Buttons and the skip menu hand navigation to
 * MainActivitySingle.setScreen.
 */
package ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mitavio.scid.R;

import custom_views.DotsPageIndicator;

import utils.MyUtils;

public class IntroFragment extends Fragment {
    /**
     * Counts live instances: raised in onCreate, lowered in onDestroy.
     */
    public static int instances = 0;
    public static final String TAG = IntroFragment.class.getSimpleName();
    private ViewPager vp;
    private DotsPageIndicator indicator;
    private MPagerAdapter mPagerAdapter;
    private int pages_count = 3;
    private Button offline_mode;
    private Button show_demo;
    private Button start;
    private CheckBox donotshow;
    private SharedPreferences sp;

    public static Fragment newInstance() {
        return new IntroFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instances++;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instances--;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.intro_activity, container, false);
        // The layout's own padding is captured once, so each insets pass adds the system bar sizes
        // to the base padding instead of stacking on the last result.
        final int rootPaddingLeft = v.getPaddingLeft();
        final int rootPaddingTop = v.getPaddingTop();
        final int rootPaddingRight = v.getPaddingRight();
        final int rootPaddingBottom = v.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(v, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(rootPaddingLeft, rootPaddingTop + bars.top, rootPaddingRight,
                    rootPaddingBottom + bars.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(v);

        sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Defaults to true, so the privacy dialog shows on the first run, and the flag is cleared
        // right after showing it.
        if (sp.getBoolean("show_privacy_policy", true)) {
            PrivacyPolicyDialogFragment.newInstance().show(getChildFragmentManager(), PrivacyPolicyDialogFragment.TAG);
            sp.edit().putBoolean("show_privacy_policy", false).apply();
        }

        vp = (ViewPager) v.findViewById(R.id.viewpager);

        ViewGroup intro1 = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.intro1_rotation, vp, false);
        ViewGroup intro2 = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.intro2_rotation, vp, false);
        ViewGroup intro3 = (ViewGroup)
                LayoutInflater.from(getContext()).inflate(R.layout.intro3_offline_rotation_2, vp, false);

        mPagerAdapter = new MPagerAdapter(getChildFragmentManager());
        mPagerAdapter.setupPages(new View[]{intro1, intro2, intro3});
        // A limit of 3 keeps all three pages alive, so the adapter's empty destroyItem is not
        // reached while paging.
        vp.setOffscreenPageLimit(3);
        vp.setAdapter(mPagerAdapter);

        indicator = (DotsPageIndicator) v.findViewById(R.id.dotsindicator);
        vp.addOnPageChangeListener(onPageChangeListener);
        indicator.setPagesCount(pages_count);

        offline_mode = (Button) intro3.findViewById(R.id.offline_mode);
        // Defaults to true, so the offline button stays visible when the key was never written;
        // the skip menu below uses false and stays hidden in that case.
        if (!sp.getBoolean("was_connected", true))
        offline_mode.setVisibility(View.GONE);

        offline_mode.setOnClickListener(onClickListener);
        show_demo = (Button) intro3.findViewById(R.id.btn_demo);
        start = (Button) intro3.findViewById(R.id.btn_start);
        donotshow = (CheckBox) intro3.findViewById(R.id.donotshow);
        donotshow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                sp.edit().putBoolean("skip_intro", donotshow.isChecked()).apply();
            }
        });
        View youtube_btn = intro3.findViewById(R.id.youtube);

        youtube_btn.setOnClickListener(onClickListener);
        show_demo.setOnClickListener(onClickListener);
        start.setOnClickListener(onClickListener);

        // Opens on the last page once the intro has been seen; a saved page, applied next,
        // overrides this on recreation.
        if (sp.getBoolean("intro_viewed", false)) {
            vp.setCurrentItem(pages_count - 1, false);
            indicator.selectDot(pages_count - 1);
        } else indicator.selectDot(0);

        if (savedInstanceState != null) {
            int page = savedInstanceState.getInt("page");
            vp.setCurrentItem(page, false);
            indicator.selectDot(page);
        }

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MenuHost menuHost = requireActivity();

        menuHost.addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Inflated only when was_connected is stored as true. The provider is tied to the
                // view lifecycle and active only while resumed.
                if (sp.getBoolean("was_connected", false))
                    menuInflater.inflate(R.menu.skip_menu_resn, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.menu_skip) {
                    ((MainActivitySingle) requireActivity()).setScreen(4);
                    return true;
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (vp != null) outState.putInt("page", vp.getCurrentItem());
    }

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int i) {
            indicator.selectDot(i);
            // Save control - if user viewed intro, remember this
            if (i == 2) {
                sp.edit().putBoolean("intro_viewed", true).apply();
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            if (viewId == R.id.offline_mode) {
                ((MainActivitySingle) getActivity()).setScreen(4);
            } else if (viewId == R.id.btn_demo) {
                ((MainActivitySingle) getActivity()).setScreen(5);
            } else if (viewId == R.id.youtube) {
                String url = "https://www.video.example/channel/example-channel";
                // Tries a direct view intent first, then a browser chooser, and finally shows the
                // link in a snackbar when neither can start.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException ex) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(Intent.createChooser(intent, "Choose browser"));
                    } catch (Exception e) {
                        MyUtils.showGreenSnackbar(url, getParentFragment(), false);
                    }
                }
            } else if (viewId == R.id.btn_start) {
                ((MainActivitySingle) getActivity()).setScreen(3);
            }
        }
    };

    /**
     * Serves the three prebuilt page views as they are: instantiateItem attaches the view for a
     * position and returns that same view as the key. setupPages must run before the adapter is
     * set.
     */
    public static class MPagerAdapter extends PagerAdapter {
        private View[] pages;

        /**
         * The fragment manager argument is not used.
         */
        public MPagerAdapter(FragmentManager fm) {

        }

        public void setupPages(View[] pages) {
            this.pages = pages;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View v = pages[position];
            container.addView(v);
            return v;
        }

        @Override
        public int getCount() {
            // Fixed at 3, matching the three views passed to setupPages and pages_count.
            return 3;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Works by identity because instantiateItem returns the view itself as the page key.
            return view.equals(object);
        }

    }
}
