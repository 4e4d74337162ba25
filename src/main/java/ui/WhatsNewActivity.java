/*
 * Displays a bundled HTML page in a WebView, chosen by an asset prefix and the device language,
 * with an in-page search bar. onCreate reads the optional prefix and title extras, sets up
 * edge-to-edge insets, and loads HTML through loadWhatsNewHtml. That method tries the localized
 * asset, then English, then an inline placeholder, and themes the result. setupSearch must run
 * after the WebView is assigned, since its listeners drive the WebView's find calls. The search
 * bar's visibility is the only search state, and a back callback is enabled only while the bar is
 * shown.
 */
package ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.mitavio.scid.R;
import com.mitavio.scid.ThemeManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.MyUtils;

public class WhatsNewActivity extends AppCompatActivity {

    /**
     * Asset names are built as prefix + language + ".html", e.g. "whats_new_" with "de" gives
     * "whats_new_de.html".
     */
    private static final String DEFAULT_ASSET_PREFIX = "whats_new_";
    private static final String DEFAULT_LANGUAGE = "en";
    /**
     * Every search entry point checks this length; a shorter query clears highlights instead of
     * searching.
     */
    private static final int MIN_QUERY_LENGTH = 3;
    /**
     * Matches the opening html tag with any attributes, case-insensitively, so applyTheme can
     * insert an attribute before its closing '>'.
     */
    private static final Pattern HTML_TAG = Pattern.compile("<html[^>]*>", Pattern.CASE_INSENSITIVE);

    /**
     * When these extras are missing, the layout's own title and the default prefix are kept.
     */
    public static final String EXTRA_TITLE_RES_ID = "title_res_id";
    public static final String EXTRA_ASSET_PREFIX = "asset_prefix";

    /**
     * Must be final before loadWhatsNewHtml runs, because it is part of every asset name tried.
     */
    private String assetPrefix = DEFAULT_ASSET_PREFIX;

    private WebView text;
    private View searchBar;
    private EditText searchInput;
    private TextView searchCount;
    /**
     * Lets Back hide the search bar instead of finishing the activity.
     */
    private OnBackPressedCallback backCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Once the window draws edge-to-edge, the insets listeners below must pad the views
        // themselves.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        setContentView(R.layout.update_information_activty);

        // Resolve which asset family to load; callers may pass a different prefix.
        String prefix = getIntent().getStringExtra(EXTRA_ASSET_PREFIX);
        // A null or empty extra keeps the default prefix.
        if (prefix != null && !prefix.isEmpty()) {
            assetPrefix = prefix;
        }

        View contentContainer = findViewById(R.id.content_container);
        View headerContainer = findViewById(R.id.header_container);
        View navigationBarScrim = findViewById(R.id.navigation_bar_scrim);
        Toolbar toolbar = findViewById(R.id.toolbar);
        text = findViewById(R.id.text);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Callers may pass a per-screen title via intent extra.
        int titleResId = getIntent().getIntExtra(EXTRA_TITLE_RES_ID, 0);
        // Zero is the getIntExtra default, so it means no title was passed.
        if (titleResId != 0) {
            toolbar.setTitle(titleResId);
        }

        UIInsets.applySystemBarsPadding(headerContainer, true, true, true, false);
        // Only the content container's bottom padding and the scrim depend on the navigation bar
        // inset.
        applyNavigationBarInset(contentContainer, navigationBarScrim);

        WebSettings webSettings = text.getSettings();
        // The page is shown without scripts; search uses the WebView's built-in find calls.
        webSettings.setJavaScriptEnabled(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        // The base URL lets relative references in the HTML, such as stylesheets or images,
        // resolve against the app's assets folder.
        text.loadDataWithBaseURL(
                "file:///android_asset/",
                loadWhatsNewHtml(),
                "text/html",
                "UTF-8",
                null
        );

        // This runs after the WebView is assigned because the find listener and buttons call into
        // it.
        setupSearch();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_whats_new, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help_search) {
            toggleSearchBar();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void setupSearch() {
        searchBar = findViewById(R.id.search_bar);
        searchInput = findViewById(R.id.search_input);
        searchCount = findViewById(R.id.search_count);
        ImageButton prev = findViewById(R.id.search_prev);
        ImageButton next = findViewById(R.id.search_next);
        ImageButton close = findViewById(R.id.search_close);

        // Lift the bar above the IME.
        ViewCompat.setOnApplyWindowInsetsListener(searchBar, (v, insets) -> {
            // Recomputed on every inset change, e.g. an IME bottom of 800 and a nav bar of 48
            // gives a translation of -800.
            int imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            int navBottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            // Sit above navigation bar by default; jump above IME if it is taller.
            v.setTranslationY(-Math.max(imeBottom, navBottom));
            // Insets are returned unconsumed so other views still receive them.
            return insets;
        });

        text.setFindListener((activeMatchOrdinal, numberOfMatches, isDoneCounting) -> {
            // A short query keeps the counter blank even if a late callback arrives from an
            // earlier search.
            if (searchInput.getText().length() < MIN_QUERY_LENGTH) {
                searchCount.setText("");
            } else if (numberOfMatches == 0) {
                searchCount.setText("0/0");
            } else {
                // The ordinal can be -1 before any match is active; clamping shows it as the
                // first, e.g. -1 of 5 gives "1/5".
                int active = Math.max(activeMatchOrdinal, 0) + 1;
                searchCount.setText(active + "/" + numberOfMatches);
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Each edit restarts the search, so matching updates as the user types.
            @Override public void afterTextChanged(Editable s) {
                applyQuery(s.toString());
            }
        });

        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            // Consumes the search action even for a short query, so the IME does not act on it
            // further.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (searchInput.getText().length() >= MIN_QUERY_LENGTH) {
                    text.findNext(true);
                }
                return true;
            }
            return false;
        });

        // Prev and next do nothing while the query is below the minimum length.
        prev.setOnClickListener(v -> {
            if (searchInput.getText().length() >= MIN_QUERY_LENGTH) {
                text.findNext(false);
            }
        });
        next.setOnClickListener(v -> {
            if (searchInput.getText().length() >= MIN_QUERY_LENGTH) {
                text.findNext(true);
            }
        });
        close.setOnClickListener(v -> hideSearchBar());

        // Starts disabled; showSearchBar and hideSearchBar switch it on and off.
        backCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                hideSearchBar();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    private void applyQuery(String query) {
        if (query == null || query.length() < MIN_QUERY_LENGTH) {
            text.clearMatches();
            searchCount.setText("");
            return;
        }
        // Results arrive asynchronously through the find listener set in setupSearch.
        text.findAllAsync(query);
    }

    private void toggleSearchBar() {
        if (searchBar.getVisibility() == View.VISIBLE) {
            hideSearchBar();
        } else {
            showSearchBar();
        }
    }

    private void showSearchBar() {
        backCallback.setEnabled(true);
        searchBar.setVisibility(View.VISIBLE);
        // Asks for a fresh inset dispatch so the listener positions the bar now that it is
        // visible.
        ViewCompat.requestApplyInsets(searchBar);
        searchInput.requestFocus();
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), searchInput);
        controller.show(WindowInsetsCompat.Type.ime());
        // Re-run search if user reopens the bar with leftover text.
        applyQuery(searchInput.getText().toString());
    }

    private void hideSearchBar() {
        backCallback.setEnabled(false);
        searchBar.setVisibility(View.GONE);
        // Clears highlights only; the input text stays for the next showSearchBar.
        text.clearMatches();
        searchCount.setText("");
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), searchInput);
        controller.hide(WindowInsetsCompat.Type.ime());
    }

    private void applyNavigationBarInset(View contentContainer, View navigationBarScrim) {
        // Padding from the layout is captured once, so each dispatch adds the inset to the
        // original values rather than stacking.
        int initialLeft = contentContainer.getPaddingLeft();
        int initialTop = contentContainer.getPaddingTop();
        int initialRight = contentContainer.getPaddingRight();
        int initialBottom = contentContainer.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(contentContainer, (view, insets) -> {
            Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(
                    initialLeft,
                    initialTop,
                    initialRight,
                    initialBottom + systemBarsInsets.bottom
            );

            ViewGroup.LayoutParams layoutParams = navigationBarScrim.getLayoutParams();
            // Layout params are reassigned only when the height differs, which avoids a relayout
            // on every dispatch.
            if (layoutParams.height != systemBarsInsets.bottom) {
                layoutParams.height = systemBarsInsets.bottom;
                navigationBarScrim.setLayoutParams(layoutParams);
            }
            // A bottom inset of 0 hides the scrim; e.g. 48 shows it at a height of 48.
            navigationBarScrim.setVisibility(systemBarsInsets.bottom > 0 ? View.VISIBLE : View.GONE);
            return insets;
        });
        // Triggers a first dispatch so the padding is applied right away.
        ViewCompat.requestApplyInsets(contentContainer);
    }

    private String loadWhatsNewHtml() {
        // Lowercasing with Locale.US keeps the asset name independent of the device's own case
        // rules.
        String language = MyUtils.getLocale(this).getLanguage().toLowerCase(Locale.US);
        String localizedAssetName = assetPrefix + language + ".html";
        // For example, a language of "fr" with no matching asset falls through to the prefix plus
        // "en.html".
        try {
            return applyTheme(readAssetAsString(localizedAssetName));
        } catch (IOException e) {
            try {
                return applyTheme(readAssetAsString(assetPrefix + DEFAULT_LANGUAGE + ".html"));
            } catch (IOException fallbackException) {
                // This inline page is returned as is and does not go through applyTheme.
                return "<html><body><h2>NO HTML ASSETS IN APP!</h2></body></html>";
            }
        }
    }

    // Stamp data-theme="light" on the <html> element when the app is not in night mode.
    private String applyTheme(String html) {
        // In night mode, the HTML is returned unchanged.
        if (ThemeManager.isNightMode(this)) {
            return html;
        }
        Matcher matcher = HTML_TAG.matcher(html);
        // Without an html tag, nothing is inserted.
        if (!matcher.find()) {
            return html;
        }
        int insertAt = matcher.end() - 1; // before the closing '>'
        // Only the first tag is changed, e.g. <html lang="en"> becomes <html lang="en"
        // data-theme="light">.
        return html.substring(0, insertAt) + " data-theme=\"light\"" + html.substring(insertAt);
    }

    private String readAssetAsString(String assetName) throws IOException {
        // Try-with-resources closes both streams even on failure; a missing asset throws
        // IOException from open, which drives the caller's fallback.
        try (InputStream inputStream = getAssets().open(assetName);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            // Decodes as UTF-8, matching the encoding passed to loadDataWithBaseURL.
            return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
        }
    }

}
